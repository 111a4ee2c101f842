/*
 * Holds two custom permission name strings under the ch.norsatec prefix as constants.
 */
package com.dalnodor;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "ch.norsatec.permission.C2D_MESSAGE";
    public static final String RECEIVE_ADM_MESSAGE = "ch.norsatec.permission.RECEIVE_ADM_MESSAGE";
  }
}
