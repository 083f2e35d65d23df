package com.torvaren.android.vpn

/** A tunnel config cannot be built from what is at hand. */
class TunnelConfigException(message: String) : RuntimeException(message)
