package app.video

import app.camera2.Capturer

/** A [Capturer] fed with the session's rendered frames. */
interface FrameCapturer : Capturer
