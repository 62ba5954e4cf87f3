package com.selterio.anyfield

import android.content.Context
import android.provider.Settings
import java.security.MessageDigest

/**
 * 设备码：由本机系统设备标识（ANDROID_ID）经 SHA-256 计算的 64 位小写十六进制，原值不离开本机。
 */
object DeviceIdentity {
    fun deviceCode(context: Context): String {
        val systemId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        check(!systemId.isNullOrBlank()) { "无法读取本机设备标识" }
        return MessageDigest.getInstance("SHA-256").digest(systemId.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
    }

    /** 设备卡片上显示的短码，如 3FA2-9C01-7B44。 */
    fun displayCode(context: Context): String =
        deviceCode(context).take(12).uppercase().chunked(4).joinToString("-")
}
