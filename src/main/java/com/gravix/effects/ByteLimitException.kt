package com.gravix.effects

import java.io.IOException

/** A download body passed its byte cap while being read. */
class ByteLimitException : IOException("body is over the byte cap")
