package com.torvaren.android.vpn

/** Connection state as the tunnel reports it. */
enum class TunnelState { DOWN, UP }
