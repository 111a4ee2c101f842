/*
 * Keeps HTTP cookies per URI in memory and mirrors them into a private SharedPreferences file so
 * they survive restarts. Three kinds of keys are written: one key holding the Base64-encoded URIs
 * joined by colons, one key per plain URI string holding that URI's Base64-encoded cookie names,
 * and one key per cookie holding its JSON text, named by the prefix, URI and cookie name joined
 * with no separator. The constructor reads all three back into the caches and then purges expired
 * cookies. The add, remove and removeAll methods change the caches and the matching keys together
 * and commit them in one editor batch. SerializableCookie wraps an HttpCookie, adds an absolute
 * expiry time and gives the JSON form used for storage.
 */
package com.calnenix.mobile.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.HttpCookie;
import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

class WTPersistentCookieStore
{
    
    private static final String WTOPTIMIZE_COOKIE_STORE = "WTOptimizeCookieStore";
    private static final String WTOPTIMIZE_COOKIE_PREFIX = "WTCookiePrefix";
    private static final String WTOPTIMIZE_COOKIE_URIS = "WTOptimizeCookieURIs";
    private static final String WTOPTIMIZE_COOKIE_SEPERATE_CHAR = ":";
    
    private SharedPreferences _sharedPreferences = null;
    private Context _context = null;
    
	/**
	 * Maps each URI string to its cookies. It is kept in step with _cookieNamesCache, so the two
	 * lists for a URI hold the same names.
	 */
	private ConcurrentHashMap<String, List<SerializableCookie> > _cookieCache= null;
	private ConcurrentHashMap<String, List<String> > _cookieNamesCache= null;
	/**
	 * URIs in the order they are written to WTOPTIMIZE_COOKIE_URIS. A URI restored without a name
	 * list stays here but has no entry in either cache.
	 */
	private List<String> _uriList = null;
	/**
	 * Holds the last encoded URI list that was read or written, so it mirrors the stored value.
	 */
	private String _cookieURIString = null;
	
    /**
     * Loads every stored cookie eagerly, so the later get and getCookies calls never read storage.
     */
    protected WTPersistentCookieStore(Context context)
    {
    	_sharedPreferences = context.getSharedPreferences(WTOPTIMIZE_COOKIE_STORE, Context.MODE_PRIVATE);
    	_context = context;
    	_cookieCache = new ConcurrentHashMap<String, List<SerializableCookie> >();
    	_cookieNamesCache = new ConcurrentHashMap<String, List<String> >();
    	_uriList = new ArrayList<String>();
    	
        //put all the cookies into cache, also put all URIs into the list
    	_cookieURIString = _sharedPreferences.getString(WTOPTIMIZE_COOKIE_URIS, null);
    	if(!WTCoreUtils.isEmpty(_cookieURIString))
    	{
    		String[] uris = TextUtils.split(_cookieURIString, WTOPTIMIZE_COOKIE_SEPERATE_CHAR);
    		for(String uriTmp : uris)
    		{
    			// Colons are not in the Base64 alphabet, so each piece between separators is one
    			// whole encoded URI. An empty or duplicate URI is skipped.
    			String uriStr = new String(Base64.decode(uriTmp.getBytes(),Base64.DEFAULT));
    			if(WTCoreUtils.isEmpty(uriStr) || _uriList.contains(uriStr))
    			{
    				continue;
    			}
    			_uriList.add(uriStr);
    			
    			//the name list is stored under the plain URI string
    			String nameListString = _sharedPreferences.getString(uriStr, null);
        		// When a URI has no stored name list, it is added to _uriList but gets no cache
        		// entries, so get returns null for it.
        		if(!WTCoreUtils.isEmpty(nameListString))
        		{
        			String[] nameListStringArray = TextUtils.split(nameListString, WTOPTIMIZE_COOKIE_SEPERATE_CHAR);
        			List<String> nameList = new ArrayList<String>(); 
        			for(String tmp: nameListStringArray)
        			{
        				if(WTCoreUtils.isEmpty(tmp))
        				{
        					continue;
        				}
        				
        				String name = new String(Base64.decode(tmp.getBytes(),Base64.DEFAULT));
        				if(!nameList.contains(name))
        				{
        					nameList.add(name);
        				}
        			}
        			
        			_cookieNamesCache.put(uriStr, nameList);
        			
            		List<SerializableCookie> cookieList = new ArrayList<SerializableCookie>();
            		for(String name: nameList)
            		{
            			// The name is appended straight after the URI, so the cookie key can only
            			// be rebuilt from the exact URI string and name used when it was written.
            			String modifiedName = WTOPTIMIZE_COOKIE_PREFIX + uriStr + name;
            			if(WTCoreUtils.isEmpty(modifiedName))
        				{
        					continue;
        				}
            			
            			String cookieString = _sharedPreferences.getString(modifiedName, null);
        				if(!WTCoreUtils.isEmpty(cookieString))
        				{
        					SerializableCookie cookie = decodeCookie(cookieString);
                			if(cookie != null)
                			{
                				cookieList.add(cookie);
                			}
        				}
            		}
            		
            		_cookieCache.put(uriStr, cookieList);
        		}
    		}
    		
    		//cleanup expired cookie
    		removeExpiredCookie(new Date());
    	}
    	
    }
    
    /**
     * Drops every cookie that is past either its HttpCookie max-age or its absolute _expire time,
     * from both caches and from storage. It returns true if anything was dropped.
     */
    private boolean removeExpiredCookie(Date date)
    {
    	boolean changed = false;
		SharedPreferences.Editor editor=_sharedPreferences.edit();
    	Iterator<String> k = _cookieCache.keySet().iterator();
    	while(k.hasNext())
    	{
    		String uri = k.next();
    		List<SerializableCookie> cookies = _cookieCache.get(uri);
    		List<String> names = _cookieNamesCache.get(uri);
    		Iterator<SerializableCookie> cookieIterator = cookies.iterator();
    		while (cookieIterator.hasNext())
    		{
    			SerializableCookie c = cookieIterator.next();
    			// HttpCookie counts its max-age from when that object was created, which for a
    			// restored cookie is the time it was loaded.
    			if(c.getCookie().hasExpired())
    			{
    				cookieIterator.remove();
    				names.remove(c.getName());
    				editor.remove(WTOPTIMIZE_COOKIE_PREFIX + uri + c.getName());
    				changed = true;
    				continue;
    			}
    			
    			// Because the test is _expire < now, a cookie whose _expire was never set (-1)
    			// counts as past and is removed here.
    			long nowTime = date.getTime();
	        	if(c._expire < nowTime)
	        	{
	        		cookieIterator.remove();
    				names.remove(c.getName());
    				editor.remove(WTOPTIMIZE_COOKIE_PREFIX + uri + c.getName());
    				changed = true;
    				continue;
	        	}
	        	
    		}
    		
    		//if there is no cookie name left under this URI, remove its stored name list
    		if(changed)
    		{
	    		// The changed flag is never reset, so once one URI has lost a cookie, the name
	    		// list of every URI after it is rewritten too. An empty name list gives an empty
	    		// string, so its key is removed, while the URI itself stays in _uriList and in
	    		// both caches with empty lists.
	    		String cookieNames = generateNameString(names);
	    		if(WTCoreUtils.isEmpty(cookieNames))
				{
					editor.remove(uri);
				}
	    		else
	    		{
	    			editor.putString(uri, cookieNames);
	    		}
    		}
    	}
    	
    	// One commit covers all the removals and writes the store synchronously, even when nothing
    	// changed.
    	editor.commit();
    	
    	return changed;
    }
    
    /**
     * Keys the cookie by uri.toString(). A cookie with the same name replaces the old one, and a
     * new name is added to both the name list and storage. The first cookie for a URI also
     * registers the URI.
     */
    protected synchronized void add(URI uri, SerializableCookie cookie)
    {
    	String cookieURI = uri.toString();
    	
		SharedPreferences.Editor editor=_sharedPreferences.edit();
    	if(_cookieCache.containsKey(cookieURI)){
    		List<SerializableCookie> cookies = _cookieCache.get(cookieURI);
    		boolean find = false;
    		for (SerializableCookie c : cookies)
    		{
    			// Cookies are matched by name alone, so two cookies with the same name but a
    			// different domain or path still replace each other under one URI.
    			if(c.getName().equals(cookie.getName()))
    			{
    				// Removing inside the for-each loop only works because the break follows at
    				// once. The replacement goes to the end of the list, and the name list is left
    				// as it is.
    				cookies.remove(c);
    				cookies.add(cookie);//replace the old one
    				find = true;
    				break;
    			}
    		}
    		
    		if(!find)
    		{
    			List<String> cookieNames = _cookieNamesCache.get(cookieURI);
    			// The cached name list is changed in place, so no put is needed to update
    			// _cookieNamesCache.
    			cookieNames.add(cookie.getName());
    			// 1. update names list cache
    			// 2. update names list external storage
    			editor.putString(cookieURI, generateNameString(cookieNames));
				//update cookie list cache
    			cookies.add(cookie);
    		}
    	}
    	else
    	{
    		List<SerializableCookie> cookies = new ArrayList<SerializableCookie>();
			cookies.add(cookie);
			//update cookie list cache
			_cookieCache.put(cookieURI, cookies);
			
			List<String> cookieNames = new ArrayList<String>();
			cookieNames.add(cookie.getName());
			
			// 1. update URI list
			// 2. update names list cache
			// 3. update names list external storage
			// 4. update URI list external storage
			if(!_uriList.contains(cookieURI))
			{
				_uriList.add(cookieURI);
			}
			_cookieNamesCache.put(cookieURI, cookieNames);
			// The whole URI list is encoded again and written back, not just the new entry.
			_cookieURIString = generateNameString(_uriList);
			editor.putString(WTOPTIMIZE_COOKIE_URIS, _cookieURIString);
			editor.putString(cookieURI, generateNameString(cookieNames));
    	}
    	
    	//5 update actual data external storage
    	editor.putString(WTOPTIMIZE_COOKIE_PREFIX + cookieURI +  cookie.getName(), encodeCookie(cookie));
		editor.commit();
    }
    
    /**
     * Returns the cached list object itself, so a caller that changes it changes the in-memory
     * store without touching storage. The result is null for a null or unknown URI.
     */
    protected synchronized List<SerializableCookie> get(URI uri)
    {
    	if(uri == null)
    	{
            return null;
    	}
    	
    	String cookieURI = uri.toString();
    	return _cookieCache.get(cookieURI);
    }
    
    /**
     * Flattens all URIs' lists into a new list. It returns null when no URI is cached, but an
     * empty list when the only cached URIs have no cookies left.
     */
    protected synchronized List<SerializableCookie> getCookies()
    {
        if(_cookieCache.size()>0)
        {
			List<SerializableCookie> allCookies = new ArrayList<SerializableCookie>();
			
            for (Map.Entry<String, List<SerializableCookie> > entry : _cookieCache.entrySet())
            {
            	allCookies.addAll(entry.getValue());
            } 
            
            return allCookies;
        }
        
        return null;
    }
    
    /**
     * Entries that URI.create rejects are logged and left out, so the result can be shorter than
     * _uriList.
     */
    protected synchronized List<URI> getURIs()
    {
    	List<URI> uris = new ArrayList<URI>();
    	for(String uriString : _uriList)
    	{
    		try {
    			uris.add(URI.create(uriString));
            } catch (IllegalArgumentException e) {
                WTCoreLog.e("Error creating URI  from " + uriString, e);
            }
    	}

    	return uris;
    }
    
    /**
     * Removes by cookie name under uri.toString(). It returns true whether or not a cookie was
     * found, and the cookie's data key is deleted in either case.
     */
    protected synchronized boolean remove(URI uri, SerializableCookie cookie)
    {
    	String cookieURI = uri.toString();
    	
		SharedPreferences.Editor editor=_sharedPreferences.edit();
    	if(_cookieCache.containsKey(cookieURI)){
    		List<SerializableCookie> cookies = _cookieCache.get(cookieURI);
    		boolean find = false;
    		for (SerializableCookie c : cookies)
    		{
    			if(c.getName().equals(cookie.getName()))
    			{
    				cookies.remove(c);
    				find = true;
    				break;
    			}
    		}
    		
    		if(find)
    		{
    			List<String> cookieNames = _cookieNamesCache.get(cookieURI);
    			cookieNames.remove(cookie.getName());
    			
    			// The URI is dropped entirely only when both its lists are empty. Otherwise just
    			// its shorter name list is stored again.
    			if(cookieNames.size()==0 && cookies.size()==0)
    			{
    				// 1. update names list cache
    				_cookieNamesCache.remove(cookieURI);
    				
    				// 2. update cookie list cache
    				_cookieCache.remove(cookieURI);
    				
    				// 3. update URI list and its external storage
        			_uriList.remove(cookieURI);
        			_cookieURIString = generateNameString(_uriList);
        			editor.putString(WTOPTIMIZE_COOKIE_URIS, _cookieURIString);
        			
    				//4. update external storage for names
    				editor.remove(cookieURI);
    			}
    			else
    			{
        			// update names list external storage
        			editor.putString(cookieURI, generateNameString(cookieNames));
    			}
    		}
    	}
    	
    	//update external storage for real cookie data
    	editor.remove(WTOPTIMIZE_COOKIE_PREFIX + cookieURI +  cookie.getName());
		
		editor.commit();
		
		return true;
    }
    
    /**
     * Deletes every cookie key, name-list key and the URI list from storage, then clears all
     * in-memory state. It always returns true.
     */
    protected synchronized boolean removeAll()
    {
		SharedPreferences.Editor editor=_sharedPreferences.edit();
		for(String uri : _uriList)
		{
			// A URI restored without a name list has no cookie keys left.
			List<String> cookieNames = _cookieNamesCache.get(uri);
			for(String cookieName : cookieNames != null ? cookieNames : new ArrayList<String>())
			{
				editor.remove(WTOPTIMIZE_COOKIE_PREFIX + uri +  cookieName);
			}
			
			//update external storage for names		
			editor.remove(uri);
		}
		
	    _uriList.clear();
		_cookieCache.clear();
		_cookieNamesCache.clear();
		// After this, the field holds an empty string rather than null, while the stored key is
		// gone.
		_cookieURIString = "";
		// update external storage for URIS
		editor.remove(WTOPTIMIZE_COOKIE_URIS);
		editor.commit();
		return true;
    }
    
    /**
     * Returns the JSON text from SerializableCookie.toString, which is itself null when the JSON
     * cannot be built.
     */
    private String encodeCookie(SerializableCookie cookie) {
        if (cookie == null){
        	return null;
        }
    	
    	return cookie.toString();
    }
    
    /**
     * This never returns null. Text that is not JSON gives a cookie whose HttpCookie is null, as
     * the constructor comment explains.
     */
    private SerializableCookie decodeCookie(String cookieString) {
    	return new SerializableCookie(cookieString);
    }
    
    /**
     * Each entry is Base64-encoded and followed by a colon, so the result always ends with a
     * separator. For example, two names give "enc1:enc2:", and an empty list gives an empty
     * string.
     */
    private String generateNameString(List<String> arrayList) {
    	String allString = "";
		for(String a: arrayList)
		{
			allString += new String(Base64.encode(a.getBytes(),Base64.DEFAULT)) + WTOPTIMIZE_COOKIE_SEPERATE_CHAR;
		}
		return allString;
	}
    
    /**
     * Wraps an HttpCookie with an absolute expiry in milliseconds. Two round trips are offered:
     * JSON text through toString and the string constructor, used for SharedPreferences, and Java
     * serialization through writeObject and readObject.
     */
    protected class SerializableCookie implements Serializable 
    {
    	/**
    	 * These are the JSON keys of the stored cookie text, so renaming any of them makes cookies
    	 * already stored unreadable.
    	 */
    	private final String _NAME = "name";
    	private final String _VALUE = "value";
    	private final String _COMMENT = "comment";
    	private final String _COMMENT_URL = "commentURL";
    	private final String _DISCARD = "discard";
    	private final String _DOMAIN = "domain";
    	private final String _MAX_AGE = "maxAge";
    	private final String _PATH = "path";
    	private final String _PORT_LIST = "portList";
    	private final String _SECURE = "secure";
    	private final String _VERSION = "version";
    	private final String _EXPIRE = "expire";

		private HttpCookie _realCookie = null;
    	/**
    	 * The expiry is milliseconds since the epoch. It is -1 until it is set by setExpire, the
    	 * JSON constructor or readObject.
    	 */
    	private long _expire = -1L;

		protected SerializableCookie(String cookieString)
		{
			try {
				// Name and value default to "" when missing. The text fields may be absent, as
				// toString drops null values, and then stay null. Every other field uses a getter
				// that throws JSONException on a missing key, so an absent one stops the restore.
				// Later fields then keep HttpCookie defaults and _expire stays -1. If the text is
				// not JSON at all, _realCookie stays null.
				JSONObject jsonCookie= new JSONObject(cookieString);
				String name = jsonCookie.optString(_NAME);
				String value = jsonCookie.optString(_VALUE);
				
				_realCookie = new HttpCookie(name, value);
				
				_realCookie.setComment(jsonCookie.optString(_COMMENT, null));
				_realCookie.setCommentURL(jsonCookie.optString(_COMMENT_URL, null));
				_realCookie.setDiscard(jsonCookie.getBoolean(_DISCARD));
				_realCookie.setDomain(jsonCookie.optString(_DOMAIN, null));
				_realCookie.setMaxAge(jsonCookie.getLong(_MAX_AGE));
				_realCookie.setPath(jsonCookie.optString(_PATH, null));
				_realCookie.setPortlist(jsonCookie.optString(_PORT_LIST, null));
				_realCookie.setSecure(jsonCookie.getBoolean(_SECURE));
				_realCookie.setVersion(jsonCookie.getInt(_VERSION));
				_expire = jsonCookie.getLong(_EXPIRE);
				
			} catch (JSONException e) {
				WTCoreLog.e("SerializableCookie exception:" + e.getMessage());
			}
		}
		
		/**
		 * Both of these constructors leave _expire at -1, so hasExpired is true until setExpire is
		 * called.
		 */
		protected SerializableCookie(String name, String value)
		{
			_realCookie = new HttpCookie(name, value);
		}
		
		protected SerializableCookie(HttpCookie cookie)
		{
			_realCookie = cookie;
		}
    	
    	protected HttpCookie getCookie() { return _realCookie; }
    	
		/**
		 * Sets the absolute expiry and derives the HttpCookie max-age in seconds from it. For
		 * example, if expire is now plus 90,500 ms, integer division gives a max-age of 90. A time
		 * already in the past gives a negative or zero max-age.
		 */
		protected void setExpire(long expire) 
    	{ 
    		_expire = expire;
    		long realNow = new Date().getTime();
    		_realCookie.setMaxAge((expire-realNow)/1000);
    	}
		
		protected long getExpire() { return _expire; }
		
		/**
		 * This test uses <=, while removeExpiredCookie uses <, so a cookie whose expiry equals the
		 * current millisecond counts as expired here but is kept there.
		 */
		protected boolean hasExpired() {
			long nowTime = new Date().getTime();
			return (this._expire <= nowTime);
		}
		
    	protected String getName() { return _realCookie.getName(); }
    	
    	protected String getValue() { return _realCookie.getValue(); }
    	protected void setValue(String value) { _realCookie.setValue(value); }
    	
    	protected String getComment() { return _realCookie.getComment(); }
    	protected void setComment(String comment) { _realCookie.setComment(comment); }
    	
    	protected String getCommentURL() { return _realCookie.getCommentURL(); }
    	protected void setCommentURL(String commentURL) { _realCookie.setCommentURL(commentURL); }
    	
    	protected boolean getDiscard() { return _realCookie.getDiscard(); }
    	protected void setDiscard(boolean discard) { _realCookie.setDiscard(discard); }
    	
    	protected String getDomain() { return _realCookie.getDomain(); }
    	protected void setDomain(String domain) { _realCookie.setDomain(domain); }
    	
    	protected String getPath() { return _realCookie.getPath(); }
    	protected void setPath(String path) { _realCookie.setPath(path); }
    	
    	protected String getPortlist() { return _realCookie.getPortlist(); }
    	protected void setPortlist(String portList) { _realCookie.setPortlist(portList); }
    	
    	protected boolean getSecure() { return _realCookie.getSecure(); }
    	protected void setSecure(boolean secure) { _realCookie.setSecure(secure); }
    	
    	protected int getVersion() { return _realCookie.getVersion(); }
    	protected void setSecure(int version) { _realCookie.setVersion(version); }
    	
    	/**
    	 * Returns null when a JSONException occurs. Null text fields are left out of the JSON, as
    	 * the string constructor expects.
    	 */
    	@Override
    	public String toString()
    	{
    		JSONObject jsonCookie = new JSONObject();
    		try {
				jsonCookie.put(_NAME, _realCookie.getName());
				jsonCookie.put(_VALUE, _realCookie.getValue());
				jsonCookie.put(_COMMENT, _realCookie.getComment());
				jsonCookie.put(_COMMENT_URL, _realCookie.getCommentURL());
				jsonCookie.put(_DISCARD, _realCookie.getDiscard());
				jsonCookie.put(_DOMAIN, _realCookie.getDomain());
				jsonCookie.put(_MAX_AGE, _realCookie.getMaxAge());
				jsonCookie.put(_PATH, _realCookie.getPath());
				jsonCookie.put(_PORT_LIST, _realCookie.getPortlist());
				jsonCookie.put(_SECURE, _realCookie.getSecure());
				jsonCookie.put(_VERSION, _realCookie.getVersion());
				jsonCookie.put(_EXPIRE,_expire);
			} catch (JSONException e) {
				WTCoreLog.e("SerializableCookie.toString exception:" + e.getMessage());
				return null;
			}
    		
    		return jsonCookie.toString();
    	}
    	
    	/**
    	 * Writes the fields in a fixed order that readObject must follow exactly. Adding or
    	 * reordering a field on one side breaks reading on the other. A null cookie fails with an
    	 * IOException instead of writing a partial record.
    	 */
    	private void writeObject(ObjectOutputStream out) throws IOException {
    		if(_realCookie == null)
    		{
    			WTCoreLog.e( "Serialize cookie exception: cookie is null");
            	throw new IOException("The cookie is null!");
    		}
    		
        	out.writeObject(_realCookie.getName());
        	out.writeObject(_realCookie.getValue());
        	out.writeObject(_realCookie.getComment());
        	out.writeObject(_realCookie.getCommentURL());
        	out.writeBoolean(_realCookie.getDiscard());
        	out.writeObject(_realCookie.getDomain());
        	out.writeLong(_realCookie.getMaxAge());
        	out.writeObject(_realCookie.getPath());
        	out.writeObject(_realCookie.getPortlist());
        	out.writeBoolean(_realCookie.getSecure());
        	out.writeInt(_realCookie.getVersion());
        	out.writeLong(_expire);
        }

        /**
         * Rebuilds a fresh HttpCookie from the stream in the same order writeObject used, ending
         * with _expire.
         */
        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        	String name = (String) in.readObject();
        	String value = (String) in.readObject();
        	_realCookie = new HttpCookie(name, value);
        	_realCookie.setComment((String) in.readObject());
        	_realCookie.setCommentURL((String) in.readObject());
        	_realCookie.setDiscard(in.readBoolean());
        	_realCookie.setDomain((String) in.readObject());
        	_realCookie.setMaxAge(in.readLong());
        	_realCookie.setPath((String) in.readObject());
        	_realCookie.setPortlist((String) in.readObject());
        	_realCookie.setSecure(in.readBoolean());
        	_realCookie.setVersion(in.readInt());
        	_expire = in.readLong();
        }
    	
    }
}
