// Stand-in for the UVC camera library (stubs/): the camera behind each plugged-in video device.
// Whoever plugs a device in may give its modes; a camera with none given has DEFAULT_MODES.
package com.herohan.uvcapp;

import com.serenegiant.usb.Size;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class StandInCamera {
    private static final int MJPEG = 7;
    private static final List<Size> DEFAULT_MODES = Arrays.asList(
            new Size(MJPEG, 640, 480, 30, Arrays.asList(30, 15)),
            new Size(MJPEG, 1280, 720, 30, Arrays.asList(30, 15)),
            new Size(MJPEG, 1920, 1080, 30, Arrays.asList(30, 15, 5)));
    private static final Map<String, List<Size>> MODES = new ConcurrentHashMap<>();

    private StandInCamera() {}

    /** The modes of the camera at this device name; null for DEFAULT_MODES. */
    public static void setModes(String deviceName, List<Size> modes) {
        if (modes == null) MODES.remove(deviceName); else MODES.put(deviceName, modes);
    }

    /** Fresh copies, so a caller that edits a mode does not change the camera. */
    static List<Size> modesOf(String deviceName) {
        List<Size> copies = new ArrayList<>();
        for (Size s : MODES.getOrDefault(deviceName, DEFAULT_MODES)) {
            copies.add(new Size(s.type, s.width, s.height, s.fps, s.fpsList));
        }
        return copies;
    }
}
