/*
 * Checks what the WebChromeClient gives the page for files and the camera. openChooser calls
 * onShowFileChooser with answers::add as its callback, so each result the page would get lands in
 * answers in order, and FileChooserResult turns a picker result into Uris under Robolectric. The
 * permission test passes a Request that records whether it was granted resources or denied, and
 * reads which permission the activity then asked the user for.
 */
package com.zenlelio.depoterminal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** Robolectric's WebView has no engine behind it, so the engine's parseResult is stood in for by FileChooserResult. */
@Config(shadows = PhotoTest.FileChooserResult.class)
public class PhotoTest extends ActivityTest {
    /** Stand-in for the WebView engine's reading of a picker result: the picked Uri on RESULT_OK. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class FileChooserResult {
        /**
         * One Uri only for RESULT_OK with an intent that carries data; a cancel, a null intent or
         * no Uri gives null.
         */
        @Implementation protected static Uri[] parseResult(int resultCode, Intent data) { return resultCode == Activity.RESULT_OK && data != null && data.getData() != null ? new Uri[] { data.getData() } : null; }
    }

    private final List<Uri[]> answers = new ArrayList<>();

    private IntentForResult openChooser() {
        // True means the activity keeps the callback and will answer once the picker returns; the
        // params are null, so the activity must manage without them.
        assertTrue(shadowOf(web).getWebChromeClient().onShowFileChooser(web, answers::add, null));
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    @Test public void pickedImageOrCancelReachesThePage() {
        IntentForResult chooser = openChooser();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        // The picker is wrapped in a system chooser whose inner intent asks for any image type.
        assertEquals("image/*", ((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
        // A second chooser is opened only after the first returned; its cancel must give a null
        // answer, recorded second.
        shadowOf(activity).receiveResult(openChooser().intent, Activity.RESULT_CANCELED, null);
        assertArrayEquals(new Uri[] { picked }, answers.get(0));
        assertNull(answers.get(1));
    }

    @Test public void cameraPhotoComesBackThroughTheFileProvider() {
        // With CAMERA granted and an activity able to capture images, the chooser is expected to
        // carry a capture intent among its initial intents.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        IntentForResult chooser = openChooser();
        Intent capture = (Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        Uri photo = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", photo.getScheme());
        // The photo's target is a content Uri from the app's FileProvider, whose authority is the
        // package name plus .files.
        assertEquals("com.zenlelio.depoterminal.files", photo.getAuthority());
        // A camera writes to EXTRA_OUTPUT and returns no data, so RESULT_OK with a null intent
        // must yield the photo Uri prepared earlier.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[] { photo }, answers.get(0));
    }

    /**
     * Asks for audio and video from the bundled page's origin and records the answer instead of
     * passing it on.
     */
    private static class Request extends PermissionRequest {
        String[] granted;
        boolean denied;
        @Override public Uri getOrigin() { return Uri.parse("file:///android_asset/www/index.html"); }
        @Override public String[] getResources() { return new String[] { RESOURCE_AUDIO_CAPTURE, RESOURCE_VIDEO_CAPTURE }; }
        @Override public void grant(String[] resources) { granted = resources; }
        @Override public void deny() { denied = true; }
    }

    @Test public void pageCameraIsGrantedOnlyVideoAndOnlyWithCamera() {
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        // Remembers the permission request made at launch, so a new request can be told apart from
        // it.
        Object asked = shadowOf(activity).getLastRequestedPermission();
        Request without = new Request();
        chrome.onPermissionRequest(without);
        // Without CAMERA the page's request is denied, and the activity asks the user for CAMERA
        // once more.
        assertTrue(without.denied);
        assertNotSame(asked, shadowOf(activity).getLastRequestedPermission());
        assertArrayEquals(new String[] { Manifest.permission.CAMERA }, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Request with = new Request();
        chrome.onPermissionRequest(with);
        // With CAMERA granted only video is given; the audio the page asked for is left out.
        assertArrayEquals(new String[] { PermissionRequest.RESOURCE_VIDEO_CAPTURE }, with.granted);
    }
}
