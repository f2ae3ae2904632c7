// Stand-in for the UVC camera library (stubs/): one mode of a camera, a frame size with its rates.
package com.serenegiant.usb

class Size(var type: Int, var width: Int, var height: Int, var fps: Int, var fpsList: List<Int>?)
