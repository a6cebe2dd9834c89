/*
 * Replacement for a missing Java part of the bundled vendor map SDK (com.zentatec.ngx), written
 * from its callers in the SDK's own files. It is not the vendor's code.
 */
package com.zentatec.ngx;

import android.opengl.GLSurfaceView;

import com.zentatec.ngx.util.SKLogging;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Picks an EGL config for the map surface: RGB565 with a 16 bit depth buffer and 2 samples of
 * multisampling where the device has it, else with NVIDIA's coverage antialiasing (then
 * usesCoverageAa() is true and MapRenderer clears the coverage buffer too), else without
 * antialiasing.
 */
public class SKMultisampleConfigChooser implements GLSurfaceView.EGLConfigChooser {

    private static final String TAG = "SKMultisampleConfigChooser";

    /** EGL_COVERAGE_BUFFERS_NV */
    private static final int EGL_COVERAGE_BUFFERS_NV = 0x30E0;

    /** EGL_COVERAGE_SAMPLES_NV */
    private static final int EGL_COVERAGE_SAMPLES_NV = 0x30E1;

    private boolean usesCoverageAa;

    private final int[] value = new int[1];

    @Override
    public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
        usesCoverageAa = false;
        int[] specs = new int[] {
                EGL10.EGL_RED_SIZE, 5, EGL10.EGL_GREEN_SIZE, 6, EGL10.EGL_BLUE_SIZE, 5,
                EGL10.EGL_DEPTH_SIZE, 16,
                EGL10.EGL_SAMPLE_BUFFERS, 1, EGL10.EGL_SAMPLES, 2, EGL10.EGL_NONE
        };
        int count = countConfigs(egl, display, specs);
        if (count <= 0) {
            specs = new int[] {
                    EGL10.EGL_RED_SIZE, 5, EGL10.EGL_GREEN_SIZE, 6, EGL10.EGL_BLUE_SIZE, 5,
                    EGL10.EGL_DEPTH_SIZE, 16,
                    EGL_COVERAGE_BUFFERS_NV, 1, EGL_COVERAGE_SAMPLES_NV, 2, EGL10.EGL_NONE
            };
            count = countConfigs(egl, display, specs);
            if (count <= 0) {
                specs = new int[] {
                        EGL10.EGL_RED_SIZE, 5, EGL10.EGL_GREEN_SIZE, 6, EGL10.EGL_BLUE_SIZE, 5,
                        EGL10.EGL_DEPTH_SIZE, 16, EGL10.EGL_NONE
                };
                count = countConfigs(egl, display, specs);
                if (count <= 0) {
                    throw new IllegalArgumentException("No EGL config for the map surface");
                }
            } else {
                usesCoverageAa = true;
            }
        }
        final EGLConfig[] configs = new EGLConfig[count];
        if (!egl.eglChooseConfig(display, specs, configs, count, value)) {
            throw new IllegalArgumentException("eglChooseConfig failed");
        }
        // The first config that is exactly RGB565 wins; otherwise the one EGL ranked first.
        for (EGLConfig config : configs) {
            if (config != null && attribute(egl, display, config, EGL10.EGL_RED_SIZE) == 5
                    && attribute(egl, display, config, EGL10.EGL_GREEN_SIZE) == 6
                    && attribute(egl, display, config, EGL10.EGL_BLUE_SIZE) == 5) {
                return config;
            }
        }
        SKLogging.writeLog(TAG, "no RGB565 config, taking the first one", 0);
        return configs[0];
    }

    /**
     * True when the chosen config antialiases by coverage sampling, whose buffer must be cleared
     * with GL_COVERAGE_BUFFER_BIT_NV.
     */
    public boolean usesCoverageAa() {
        return usesCoverageAa;
    }

    private int countConfigs(EGL10 egl, EGLDisplay display, int[] specs) {
        value[0] = 0;
        if (!egl.eglChooseConfig(display, specs, null, 0, value)) {
            return 0;
        }
        return value[0];
    }

    private int attribute(EGL10 egl, EGLDisplay display, EGLConfig config, int attribute) {
        final int[] result = new int[1];
        if (egl.eglGetConfigAttrib(display, config, attribute, result)) {
            return result[0];
        }
        return 0;
    }
}
