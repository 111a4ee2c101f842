/*
 * Exercises the barcode scanner's native side as JavaScript would, through the HBBarcodeScanner
 * view manager, HBScannerModule and PermissionsModule taken from the running MainActivity's React
 * context. Setup registers a back-facing camera, creates the view, lays it out at 800 by 600, and
 * sets QR_CODE and EAN_13 as formats. Helpers play the device and the system: they grant the
 * permission, fire the preview surface's callbacks, answer permission requests, draw barcodes into
 * NV21 preview frames and collect emitted events by name. The camera under test is reached by
 * reflection on the view's cameraSource field.
 */
package com.norsatec.hbbarcodescanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.dalnodor.MainActivity;
import com.dalnodor.MainApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;
import com.google.android.gms.vision.CameraSource;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.norsatec.hbbarcodescanner.externalLibs.PermissionsModule;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;

import ch.norsatec.R;

/**
 * The JavaScript side of the scanner, played through the React Native stand-in on the running
 * MainActivity, with a back camera on the device.
 */
@RunWith(RobolectricTestRunner.class)
public class HBScannerTest {
    /**
     * Kept so that tests can pause and resume the activity and hand it results.
     */
    private ActivityController<MainActivity> controller;
    /**
     * Source of the native modules and of the emitted events that emitted reads.
     */
    private ReactContext reactContext;
    private ViewManager<HBScannerView> viewManager;
    /**
     * The single view that every test drives, laid out so that a tap at 400, 300 lands in its
     * middle.
     */
    private HBScannerView view;
    private HBScannerModule module;

    @Before
    @SuppressWarnings("unchecked")
    public void createTheScannerView() throws Exception {
        // The camera info is added before the activity is built, so the scanner finds a back
        // camera with id 0.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        ReactNativeHost host = ((MainApplication) RuntimeEnvironment.getApplication()).getReactNativeHost();
        reactContext = host.getReactContext();
        viewManager = host.getViewManager("HBBarcodeScanner");
        // createView needs a ThemedReactContext that ties the React context to the launched
        // activity.
        view = viewManager.createView(new ThemedReactContext(host.getReactContext(), controller.get()));
        view.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 800, 600);
        module = reactContext.getNativeModule(HBScannerModule.class);
        // Formats arrive as a JavaScript array of names, which the first test checks are turned
        // into a bit mask.
        viewManager.updateProperty(view, "formats", JavaOnlyArray.of("QR_CODE", "EAN_13"));
    }

    private void grantCamera() {
        // The grant goes to the application's shadow, which is where the permission checks look.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    private void startCameraOnItsSurface() {
        // The order matters: the permission comes before startCamera, and the surface comes after
        // it, at which point the tests expect a running preview.
        grantCamera();
        module.startCamera();
        createSurface();
    }

    /** Plays the device: the preview's surface comes into existence. */
    private void createSurface() {
        // The preview's SurfaceView is the first child of CameraSourcePreview.
        SurfaceView surfaceView = (SurfaceView) ((CameraSourcePreview) view.findViewById(R.id.cameraPreview)).getChildAt(0);
        SurfaceHolder holder = surfaceView.getHolder();
        // The callbacks are copied first, so the loop is unaffected if a callback adds or removes
        // callbacks.
        for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf(surfaceView).getFakeSurfaceHolder().getCallbacks())) {
            callback.surfaceCreated(holder);
        }
    }

    /** Plays the system: answers the pending permission request as the user did. */
    private void answerPermissionRequest(int result) {
        // Takes the request the activity started for a result and answers it with the
        // permission-result extras: one name and one result.
        Intent request = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        Intent answer = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] {Manifest.permission.CAMERA})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {result});
        // A grant is also applied to the application, so later permission checks agree with the
        // answer, while a denial leaves the permission ungranted.
        if (result == PackageManager.PERMISSION_GRANTED) {
            grantCamera();
        }
        shadowOf(controller.get()).receiveResult(request, Activity.RESULT_OK, answer);
    }

    private Camera camera() throws Exception {
        // The field is read again on each call, so after a stop and start the helper returns the
        // current camera.
        Field field = HBScannerView.class.getDeclaredField("cameraSource");
        field.setAccessible(true);
        return FlashLight.getCamera((CameraSource) field.get(view));
    }

    /**
     * Keeps the emitted events with the given name, in emission order, turning each payload into a
     * HashMap.
     */
    private List<Map<String, Object>> emitted(String name) {
        List<Map<String, Object>> events = new ArrayList<>();
        for (Pair<String, Object> event : reactContext.getEmittedEvents()) {
            if (event.first.equals(name)) {
                events.add(((WritableMap) event.second).toHashMap());
            }
        }
        return events;
    }

    private Map<String, Object> lastStatus() {
        List<Map<String, Object>> statuses = emitted(DeviceEventListenerNames.CAMERASTATUSCHANGED);
        // Needs at least one status event; because the list is in emission order, the last entry
        // is the latest status.
        return statuses.get(statuses.size() - 1);
    }

    /** A preview frame (NV21) showing the barcode, dark bars on white. */
    private byte[] frameWith(BarcodeFormat format, String contents) throws Exception {
        // The frame uses the camera's preview size, and the barcode is encoded at half of each
        // side so that it sits centred with a light margin.
        Camera.Size size = camera().getParameters().getPreviewSize();
        BitMatrix matrix = new MultiFormatWriter().encode(contents, format, size.width / 2, size.height / 2);
        // NV21 holds a full-size luminance plane followed by a half-size interleaved chroma plane,
        // so the array is width × height × 3 / 2 bytes; a 640 by 480 preview would give 460,800.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                // The offsets centre the matrix in the frame; for a 640-wide frame and a 320-wide
                // matrix, mx = x - 160.
                int mx = x - (size.width - matrix.getWidth()) / 2;
                int my = y - (size.height - matrix.getHeight()) / 2;
                // Pixels outside the matrix count as light.
                boolean dark = mx >= 0 && my >= 0 && mx < matrix.getWidth() && my < matrix.getHeight() && matrix.get(mx, my);
                // Only the luminance plane is written, 0 for a dark module and 255 for light,
                // while the chroma bytes keep Java's default of 0.
                frame[y * size.width + x] = (byte) (dark ? 0 : 255);
            }
        }
        return frame;
    }

    private void awaitReads(int count) throws InterruptedException {
        // Polls at most 200 times at 50 ms, about 10 seconds, and returns without failing if the
        // count is never reached, leaving the assertion that follows to report it.
        for (int i = 0; i < 200 && emitted(DeviceEventListenerNames.ONBARCODEREAD).size() < count; i++) {
            Thread.sleep(50);
        }
    }

    @Test
    public void theViewManagerCreatesTheViewAndItsPropsReachIt() throws Exception {
        // Names map to BarcodeFormatHelper bits OR-ed together, so the two formats give the union
        // of their bits.
        assertEquals(BarcodeFormatHelper.QR_CODE | BarcodeFormatHelper.EAN_13, view.getFormats());
        // A lower-case name such as pdf417 is accepted as well.
        viewManager.updateProperty(view, "formats", JavaOnlyArray.of("pdf417"));
        assertEquals(BarcodeFormatHelper.PDF417, view.getFormats());
        // A null array clears the mask to 0.
        viewManager.updateProperty(view, "formats", null);
        assertEquals(0, view.getFormats());

        // Switching the flashlight on before the camera has started still emits a status with
        // flashlighton true and camerastatus false.
        viewManager.updateProperty(view, "flashLight", true);

        assertEquals(true, lastStatus().get("flashlighton"));
        assertEquals(false, lastStatus().get("camerastatus"));
    }

    @Test
    public void startCameraWithThePermissionStartsThePreview() throws Exception {
        startCameraOnItsSurface();

        assertTrue(shadowOf(camera()).isPreviewing());
        assertEquals(true, lastStatus().get("camerastatus"));
        List<Object> started = new ArrayList<>();
        // isCameraStarted answers through a callback with a map whose started key holds the camera
        // state.
        module.isCameraStarted(started::add);
        assertEquals(true, ((WritableMap) started.get(0)).toHashMap().get("started"));

        // The camera is captured before stopCamera because camera() reads the field again, and the
        // release check must be made on this instance.
        Camera camera = camera();
        module.stopCamera();
        assertTrue(shadowOf(camera).isReleased());
        assertEquals(false, lastStatus().get("camerastatus"));
    }

    @Test
    public void startCameraWithoutThePermissionAsksForItAndStartsOnlyWhenGranted() throws Exception {
        // Without the permission, startCamera requests it instead of starting the camera.
        module.startCamera();
        assertEquals(Manifest.permission.CAMERA, shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions[0]);
        answerPermissionRequest(PackageManager.PERMISSION_DENIED);
        // A denial leaves the camera stopped.
        assertFalse(viewManagerStarted());

        module.startCamera();
        // After a grant, the camera starts once the answer arrives, even though createSurface is
        // not called in this test.
        answerPermissionRequest(PackageManager.PERMISSION_GRANTED);
        assertTrue(viewManagerStarted());
        assertEquals(true, lastStatus().get("camerastatus"));
    }

    @Test
    public void theViewAsksForTheCameraWhenOnlyStorageIsGranted() {
        // WRITE_EXTERNAL_STORAGE alone is not enough, and view.start still requests CAMERA.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        view.start();
        assertEquals(Manifest.permission.CAMERA, shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions[0]);
    }

    private boolean viewManagerStarted() {
        List<Object> started = new ArrayList<>();
        module.isCameraStarted(started::add);
        // Same callback read as in the start test, unwrapped to a boolean.
        return (Boolean) ((WritableMap) started.get(0)).toHashMap().get("started");
    }

    @Test
    public void aBarcodeInFrontOfTheCameraIsReadOnceAndOnlyInTheFormatsSet() throws Exception {
        startCameraOnItsSurface();
        Camera camera = camera();

        // The same QR frame is fed twice with pauses between, giving a second read time to arrive,
        // yet only one read may be emitted.
        byte[] qr = frameWith(BarcodeFormat.QR_CODE, "https://www.shop.example/p/42");
        shadowOf(camera).invokePreviewCallback(qr);
        awaitReads(1);
        // Reads arrive asynchronously, so the test sleeps before feeding again and before
        // counting.
        Thread.sleep(300);
        shadowOf(camera).invokePreviewCallback(qr);
        Thread.sleep(300);
        List<Map<String, Object>> reads = emitted(DeviceEventListenerNames.ONBARCODEREAD);
        assertEquals(1, reads.size());
        assertEquals("https://www.shop.example/p/42", reads.get(0).get("data"));
        // The format field carries the content type, URL here and PRODUCT for the EAN-13 number,
        // rather than the symbology.
        assertEquals("URL", reads.get(0).get("format"));

        shadowOf(camera).invokePreviewCallback(frameWith(BarcodeFormat.EAN_13, "7612345678900"));
        awaitReads(2);
        assertEquals("7612345678900", emitted(DeviceEventListenerNames.ONBARCODEREAD).get(1).get("data"));
        assertEquals("PRODUCT", emitted(DeviceEventListenerNames.ONBARCODEREAD).get(1).get("format"));

        Thread.sleep(300);
        // CODE_128 is not among the formats set, so 500 ms later the count must still be two.
        shadowOf(camera).invokePreviewCallback(frameWith(BarcodeFormat.CODE_128, "CODE128TEXT"));
        Thread.sleep(500);
        assertEquals(2, emitted(DeviceEventListenerNames.ONBARCODEREAD).size());
    }

    @Test
    public void switchFlashLightTogglesTheTorchWhichARestartedCameraKeeps() throws Exception {
        startCameraOnItsSurface();

        // While the camera runs, switchFlashLight sets torch mode on the live camera and reports
        // flashlighton.
        module.switchFlashLight();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera().getParameters().getFlashMode());
        assertEquals(true, lastStatus().get("flashlighton"));

        module.stopCamera();
        module.startCamera();
        // After a stop and start, the camera read from the view again still has torch mode,
        // although no new surface was created.
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera().getParameters().getFlashMode());

        module.switchFlashLight();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera().getParameters().getFlashMode());
        assertEquals(false, lastStatus().get("flashlighton"));
    }

    @Test
    public void hostPauseStopsTheCameraAndTheNextResumeTellsJavaScript() throws Exception {
        startCameraOnItsSurface();

        // Pausing the host stops the camera, and startCamera has no effect until the host resumes.
        controller.pause();
        assertFalse(viewManagerStarted());
        module.startCamera();
        assertFalse(viewManagerStarted());
        assertTrue(emitted(DeviceEventListenerNames.ONHOSTRESUME).isEmpty());

        controller.resume();
        // Resuming emits exactly one ONHOSTRESUME event, after which startCamera works again.
        assertEquals(1, emitted(DeviceEventListenerNames.ONHOSTRESUME).size());
        module.startCamera();
        assertTrue(viewManagerStarted());
    }

    @Test
    public void aTapFocusesOnItsAreaAndContinuousFocusComesBack() throws Exception {
        startCameraOnItsSurface();
        Camera camera = camera();
        Camera.Parameters parameters = camera.getParameters();
        // The parameters are given auto and continuous-picture focus modes and one focus area,
        // then written back so that the view sees a camera that supports tap focus.
        shadowOf(parameters).setSupportedFocusModes(Camera.Parameters.FOCUS_MODE_AUTO,
                Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        shadowOf(parameters).setMaxNumFocusAreas(1);
        camera.setParameters(parameters);

        long now = SystemClock.uptimeMillis();
        // ACTION_UP at 400, 300 is the centre of the 800 by 600 view.
        view.onTouchCam(view, MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 400, 300, 0));

        assertTrue(shadowOf(camera).hasRequestedAutoFocus());
        assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, camera.getParameters().getFocusMode());
        assertNotNull(camera.getParameters().getFocusAreas());
        // Advancing the main looper by 1.5 s lets the switch back to continuous focus run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE, camera.getParameters().getFocusMode());
    }

    @Test
    public void androidPermissionsAnswersThroughItsCallbacks() {
        // Each callback receives an argument array; the assertions read the permission name at
        // index 0 and the answer at index 1.
        PermissionsModule permissions = reactContext.getNativeModule(PermissionsModule.class);
        List<Object[]> answers = new ArrayList<>();

        // Both of these calls come before any grant, so the check and the rationale both answer
        // false.
        permissions.checkPermission(Manifest.permission.CAMERA, args -> answers.add(args), null);
        permissions.shouldShowRequestPermissionRationale(Manifest.permission.CAMERA, args -> answers.add(args), null);
        // A request the user interrupts comes back empty and is denied.
        permissions.requestPermission(Manifest.permission.CAMERA, args -> answers.add(args), null);
        shadowOf(controller.get()).receiveResult(shadowOf(controller.get()).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent()
                        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[0])
                        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[0]));
        permissions.requestPermission(Manifest.permission.CAMERA, args -> answers.add(args), null);
        // The second request is answered with a grant through the shared helper, which also grants
        // the permission at the application.
        answerPermissionRequest(PackageManager.PERMISSION_GRANTED);

        // Four answers in call order: the check, the rationale, the interrupted request and the
        // granted request.
        assertEquals(4, answers.size());
        assertEquals(Manifest.permission.CAMERA, answers.get(0)[0]);
        assertEquals(false, answers.get(0)[1]);
        assertEquals(false, answers.get(1)[1]);
        assertEquals(false, answers.get(2)[1]);
        assertEquals(true, answers.get(3)[1]);
    }
}
