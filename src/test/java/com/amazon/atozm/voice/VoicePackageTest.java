/*
 * Tests the one-time voice setup that VoiceNativeSetup runs on the process-wide
 * WebRTCModuleOptions singleton, and the packages that offer the voice modules. The setup flags
 * and the options outlive a single test, so setUp puts both back before each test. silentDevice
 * builds a context with no audio service to make the setup fail. A failed setup restores the audio
 * type, but the failure is only recorded once the WebRTC module is asked for through
 * LazyVoicePackage; after that, every later setup call answers failure without trying again.
 */
package com.amazon.atozm.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;

import com.amazon.atozm.AppModules;
import com.facebook.react.bridge.ReactApplicationContext;
import com.livekit.reactnative.LivekitReactNativeModule;
import com.livekit.reactnative.audio.AudioType;
import com.oney.WebRTCModule.RTCVideoViewManager;
import com.oney.WebRTCModule.WebRTCModule;
import com.oney.WebRTCModule.WebRTCModuleOptions;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VoicePackageTest {
    private final WebRTCModuleOptions options = WebRTCModuleOptions.getInstance();

    @Before
    public void setUp() {
        VoiceNativeSetup.INSTANCE.ready = false; // setup is once per process; each test is a new one
        VoiceNativeSetup.INSTANCE.failed = false;
        // These values differ from what a successful setup writes (communication audio, media
        // projection off), so the assertions can tell whether setup ran.
        options.audioType = null;
        options.enableMediaProjectionService = true;
    }

    /** A context whose device has no audio service, where LiveKit's setup fails. */
    private static ReactApplicationContext silentDevice() {
        // The inner wrapper returns null for the audio service only and delegates every other
        // service. The outer wrapper hands it back from getApplicationContext, so code that goes
        // through the application context also finds no audio service.
        Context application = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public Object getSystemService(String name) {
                return Context.AUDIO_SERVICE.equals(name) ? null : super.getSystemService(name);
            }
        };
        return new ReactApplicationContext(new ContextWrapper(application) {
            @Override
            public Context getApplicationContext() {
                return application;
            }
        });
    }

    @Test
    public void theRegisteredPackageSetsUpVoiceAndOffersItsModules() {
        ReactApplicationContext context = AppModules.context();
        assertTrue(context.getModuleNames().containsAll(List.of("LivekitReactNativeModule", "WebRTCModule", "PeccyVoiceNative")));
        PeccyVoiceNativeModule peccy = (PeccyVoiceNativeModule) context.getNativeModule("PeccyVoiceNative");
        // Setup through the module reports success and leaves the options as a successful setup
        // sets them.
        assertEquals("success", peccy.ensureVoiceNativeSetup());
        assertTrue(options.audioType instanceof AudioType.CommunicationAudioType);
        assertFalse(options.enableMediaProjectionService);
        assertTrue(context.getNativeModule("LivekitReactNativeModule") instanceof LivekitReactNativeModule);
        assertTrue(context.getNativeModule("WebRTCModule") instanceof WebRTCModule);

        LazyVoicePackage voice = new LazyVoicePackage();
        // A name this package does not offer gives null, not an exception.
        assertNull(voice.getModule("SomethingElse", context));
        assertTrue(voice.createViewManagers(context).get(0) instanceof RTCVideoViewManager);
        assertTrue(new EmptyVoicePackage().createNativeModules(context).isEmpty());
    }

    @Test
    public void setupRunsOncePerProcess() {
        assertEquals("success", VoiceNativeSetup.INSTANCE.ensureSetup(AppModules.context()));
        // The audio type is cleared after the first setup. The second call still reports success
        // and the type stays null, so it neither reran the setup nor noticed that this device has
        // no audio service.
        options.audioType = null;
        assertEquals("success", VoiceNativeSetup.INSTANCE.ensureSetup(silentDevice()));
        assertNull(options.audioType);
    }

    @Test
    public void aFailedSetupRestoresTheOptionsAndWebRtcRemembersIt() {
        AudioType before = new AudioType.CommunicationAudioType();
        options.audioType = before;
        ReactApplicationContext device = silentDevice();
        assertEquals("failure", VoiceNativeSetup.INSTANCE.ensureSetup(device));
        assertSame(before, options.audioType);
        // setUp left this true, so the failed setup turned it off and did not put it back; only
        // the audio type is restored.
        assertFalse(options.enableMediaProjectionService);
        assertFalse(VoiceNativeSetup.INSTANCE.failed); // an unrecorded failure is tried again

        // Asking for the WebRTC module on the failing device is what records the failure, and from
        // then on even a working context gets failure.
        new LazyVoicePackage().getModule("WebRTCModule", device);
        assertTrue(VoiceNativeSetup.INSTANCE.failed);
        assertEquals("failure", VoiceNativeSetup.INSTANCE.ensureSetup(AppModules.context()));
        assertSame(before, options.audioType); // not attempted again
    }
}
