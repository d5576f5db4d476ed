/*
 * Traces of a rooted phone that checkDeviceIntegrity looks for: the usual places of the su binary
 * and the package names of the usual root manager apps.
 */
package app.pagos.security

object RootSigns {

    val ROOT_PATHS = listOf(
        "/system/bin/su",
        "/system/xbin/su",
        "/sbin/su",
        "/su/bin/su",
        "/system/su",
        "/system/bin/.ext/su",
        "/system/usr/we-need-root/su",
        "/system/app/Superuser.apk",
        "/data/local/su",
        "/data/local/bin/su",
        "/data/local/xbin/su",
        "/cache/su",
        "/data/adb/magisk",
    )

    val ROOT_APPS = listOf(
        "com.topjohnwu.magisk",
        "eu.chainfire.supersu",
        "com.noshufou.android.su",
        "com.noshufou.android.su.elite",
        "com.koushikdutta.superuser",
        "com.thirdparty.superuser",
        "com.yellowes.su",
        "me.weishu.kernelsu",
        "com.kingroot.kinguser",
        "com.kingo.root",
    )
}
