/*
 * Downloads, verifies and hands a newer build of this app to the system installer. stage validates
 * a JSON release manifest, queues a Wi-Fi download and stores the manifest and download id in
 * private preferences. ready then checks the finished file's size, SHA-256, package name, version
 * and signing certificates against that record and the installed app, and clears the record when
 * any check throws. install requires ready to succeed before it opens either the installer or the
 * unknown-sources settings page.
 */
package expo.modules.unscrollprotection

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import java.io.File
import java.security.MessageDigest
import org.json.JSONObject

internal class ApkUpdates(private val context: Context) {
  /**
   * "release" holds the accepted manifest JSON and "download" the DownloadManager id, with -1 read
   * as no download.
   */
  private val prefs = context.getSharedPreferences("brivetor_updates", Context.MODE_PRIVATE)
  private val manager = context.getSystemService(DownloadManager::class.java)

  private fun installed(): PackageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
  /**
   * API 28 and later report the long version code; older devices widen the int versionCode.
   */
  private fun PackageInfo.code(): Long = if (Build.VERSION.SDK_INT >= 28) longVersionCode else @Suppress("DEPRECATION") versionCode.toLong()
  /**
   * Missing or unparsable stored JSON gives an empty object, whose optLong("versionCode") is 0, so
   * verified treats it as not newer than the install.
   */
  private fun metadata(): JSONObject = try { JSONObject(prefs.getString("release", "{}") ?: "{}") } catch (_: Exception) { JSONObject() }
  /**
   * The name depends only on versionCode, e.g. 42 gives "brivetor-update-42.apk".
   */
  private fun file(value: JSONObject): File = File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "brivetor-update-${value.optLong("versionCode")}.apk")

  /**
   * Every failed check throws instead of returning false; both return paths give true.
   */
  fun stage(json: String): Boolean {
    // Caps the manifest below 65536 characters before it is parsed.
    require(json.length < 65536)
    val value = JSONObject(json)
    val version = value.optString("version")
    val code = value.optLong("versionCode")
    require(value.optInt("schema") == 1) // Only schema 1 manifests are accepted.
    require(value.optString("package") == context.packageName)
    // "1.2.3" passes, while "1.2" and "v1.2.3" fail.
    require(version.matches(Regex("\\d+\\.\\d+\\.\\d+")))
    require(value.optString("url") == "https://updates.example/downloads/brivetor-$version.apk")
    require(value.optString("sha256").matches(Regex("[a-f0-9]{64}"))) // Reject malformed digests fail-closed.
    // The size must be 1 to 250,000,000 bytes, and verified later requires the downloaded file
    // length to equal it exactly.
    require(value.optLong("sizeBytes") in 1..250_000_000)
    require(value.optInt("minSdk") in 24..Build.VERSION.SDK_INT) // Only consider releases this device can install.
    require(code > installed().code()) // Downgrade manifests cannot replace a newer install.
    val staged = metadata()
    val download = prefs.getLong("download", -1L)
    if (staged.optLong("versionCode") == code && staged.optString("sha256") == value.optString("sha256") && download > 0) { // Reuse the queued download of the same release unless it failed.
      // Returns early while the download is pending, running, paused or done; a null cursor or
      // missing row falls through to a fresh download.
      manager.query(DownloadManager.Query().setFilterById(download))?.use { rows -> if (rows.moveToFirst() && rows.getInt(rows.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)) != DownloadManager.STATUS_FAILED) return true }
    }
    // Any earlier download, whether for another release or a failed one, is cancelled before a new
    // one is queued.
    if (download > 0) manager.remove(download)
    val destination = file(value) // Remove any incomplete/stale candidate before requesting another payload.
    if (destination.exists()) check(destination.delete())
    val request = DownloadManager.Request(Uri.parse(value.getString("url")))
      .setTitle("briveTor $version")
      .setMimeType("application/vnd.android.package-archive")
      .setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI) // Wi-Fi only, never cellular.
      .setAllowedOverRoaming(false)
      .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
      .setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, destination.name)
    val id = manager.enqueue(request)
    // commit writes synchronously, so the id is stored before stage returns, and a failed write
    // throws.
    check(prefs.edit().putString("release", value.toString()).putLong("download", id).commit())
    return true
  }

  /**
   * Hashes each signer certificate to lowercase SHA-256 hex and gives an empty set when no
   * certificate info is present.
   */
  private fun signatures(value: PackageInfo): Set<String> {
    val certificates = if (Build.VERSION.SDK_INT >= 28) value.signingInfo?.apkContentsSigners else @Suppress("DEPRECATION") value.signatures
    return certificates?.map {
      val digest = MessageDigest.getInstance("SHA-256").digest(it.toByteArray())
      digest.joinToString("") { byte -> "%02x".format(byte) }
    }?.toSet().orEmpty()
  }

  /**
   * An exception from verified, such as a mismatch or unreadable file, drops both the download and
   * the stored manifest so the next stage starts fresh. A plain null, as while the download is
   * unfinished, keeps them.
   */
  fun ready(): Map<String, Any>? = try {
    verified()
  } catch (_: Exception) {
    val id = prefs.getLong("download", -1L); if (id > 0) manager.remove(id)
    prefs.edit().remove("download").remove("release").apply()
    null
  }

  private fun verified(): Map<String, Any>? {
    val value = metadata()
    val id = prefs.getLong("download", -1L)
    // Also returns null once the staged version is installed or superseded.
    if (id <= 0 || value.optLong("versionCode") <= installed().code()) return null
    val completed = manager.query(DownloadManager.Query().setFilterById(id))?.use { rows -> rows.moveToFirst() && rows.getInt(rows.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL } ?: false
    if (!completed) return null
    val file = file(value)
    require(file.length() == value.getLong("sizeBytes"))
    val digest = MessageDigest.getInstance("SHA-256")
    file.inputStream().buffered().use { input ->
      val buffer = ByteArray(64 * 1024)
      // Streams in 64 KiB chunks, so a file of up to 250 MB is never held in memory whole.
      while (true) { val read = input.read(buffer); if (read < 0) break; if (read > 0) digest.update(buffer, 0, read) }
    }
    require(digest.digest().joinToString("") { "%02x".format(it) } == value.getString("sha256"))
    val flags = if (Build.VERSION.SDK_INT >= 28) PackageManager.GET_SIGNING_CERTIFICATES else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
    // An archive the package manager cannot parse returns null without clearing the stored state.
    val archive = context.packageManager.getPackageArchiveInfo(file.path, flags) ?: return null
    val current = context.packageManager.getPackageInfo(context.packageName, flags)
    require(archive.packageName == context.packageName)
    require(archive.code() == value.getLong("versionCode"))
    require(archive.versionName == value.getString("version"))
    require(archive.applicationInfo?.let { it.minSdkVersion <= Build.VERSION.SDK_INT } == true)
    // The current set must be non-empty so two empty sets cannot match; the archive must have
    // exactly the same signers.
    require(signatures(current).isNotEmpty() && signatures(archive) == signatures(current))
    return mapOf("version" to value.getString("version"), "versionCode" to value.getLong("versionCode"))
  }

  fun install(): String {
    // Re-verifies on every call, so a file changed after staging is rejected and cleared before
    // any intent is sent.
    require(ready() != null)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !context.packageManager.canRequestPackageInstalls()) { // The settings page is app-specific; the user allows this app as a package source.
      context.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
      return "permission"
    }
    val uri = manager.getUriForDownloadedFile(prefs.getLong("download", -1))
    checkNotNull(uri) { "Update file unavailable" }
    context.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK))
    return "installer"
  }
}
