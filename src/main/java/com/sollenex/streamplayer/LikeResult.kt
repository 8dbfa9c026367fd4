package com.sollenex.streamplayer

// Resultado de un "me gusta": estado actual y total de "me gusta".
data class LikeResult(val liked: Boolean, val likeCount: Int)
