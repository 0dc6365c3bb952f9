/*
 * Tests the update flow. stageUpdate checks a release manifest and queues one Wi-Fi download to a
 * fixed file. stagedUpdate reports the release only once the finished file matches the manifest's
 * digest, and installUpdate asks for install permission before opening the installer on the
 * download's content URI. Each test builds a real archive with the SDK tools and registers its
 * parsed info with Robolectric's package manager. It completes the download by copying the file
 * into place and marking the request successful, then reads the download id and the stored
 * manifest back from the brivetor_updates preferences.
 */
package expo.modules.unscrollprotection

import android.app.DownloadManager
import android.content.Intent
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.net.Uri
import android.os.Environment
import android.provider.Settings
import java.io.File
import java.security.KeyStore
import java.security.MessageDigest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdateTest : HostTest() {
  private val downloads get() = shadowOf(app.getSystemService(DownloadManager::class.java))
  /**
   * A fresh directory: the temp file is deleted and recreated as a directory on first use, and
   * removed after each test.
   */
  private val work by lazy { File.createTempFile("update", "").apply { delete(); mkdirs() } }
  /**
   * Runs a tool in the work directory with its output shown, failing on any nonzero exit.
   */
  private fun run(vararg command: String) = check(ProcessBuilder(*command).directory(work).inheritIO().start().waitFor() == 0)

  /** A device numbers downloads from 1; Robolectric from 0, which this first request takes. */
  @Before
  fun takeIdZero() {
    app.getSystemService(DownloadManager::class.java).run { remove(enqueue(DownloadManager.Request(Uri.parse("https://a.example/")))) }
  }

  @After
  fun clean() {
    work.deleteRecursively()
  }

  /**
   * A fixed file named for versionCode 2 in the app's external Downloads directory, where the
   * queued download is expected to land.
   */
  private val target get() = File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "brivetor-update-2.apk")

  /**
   * A release archive of this package, built with aapt and signed with jarsigner. Robolectric reads
   * the archive but not its signature (no native jar reader, no memory-mapped v2 check), so its
   * package manager is handed the parsed archive with that signer, which the installed app shares.
   */
  private fun release(): File {
    // versionCode 2, version 1.2.3 and minSdk 24 match the manifest built below.
    File(work, "AndroidManifest.xml").writeText("""<manifest xmlns:android="http://schemas.android.com/apk/res/android"
      package="com.brivetor.android" android:versionCode="2" android:versionName="1.2.3"><uses-sdk android:minSdkVersion="24"/></manifest>""")
    run("aapt", "package", "-f", "-M", "AndroidManifest.xml", "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", "release.apk")
    run("keytool", "-genkeypair", "-keystore", "k.p12", "-storepass", "update", "-alias", "k", "-keyalg", "RSA", "-dname", "CN=briveTor", "-validity", "2")
    run("jarsigner", "-keystore", "k.p12", "-storepass", "update", "release.apk", "k")
    val cert = KeyStore.getInstance("PKCS12").apply { File(work, "k.p12").inputStream().use { load(it, "update".toCharArray()) } }.getCertificate("k")
    val signer = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(cert.encoded))) }
    val apk = File(work, "release.apk")
    // The parsed archive is given the signer by hand and registered for the target path, where the
    // download lands.
    val archive = app.packageManager.getPackageArchiveInfo(apk.path, 0)!!.apply { signingInfo = signer }
    shadowOf(app.packageManager).setPackageArchiveInfo(target.path, archive)
    // The installed app is version 1 with the same signer, so the staged release is a newer build
    // from the same key.
    install(app.packageName) { longVersionCode = 1; signingInfo = signer }
    return apk
  }

  /**
   * A manifest valid for the archive, in which each change overrides one field. sha256 is the
   * lowercase hex digest of the file, and sizeBytes is its length.
   */
  private fun manifest(apk: File, vararg changes: Pair<String, Any>) = JSONObject(mapOf(
    "schema" to 1, "package" to app.packageName, "version" to "1.2.3", "versionCode" to 2,
    "url" to "https://updates.example/downloads/brivetor-1.2.3.apk", "minSdk" to 24, "sizeBytes" to apk.length(),
    "sha256" to MessageDigest.getInstance("SHA-256").digest(apk.readBytes()).joinToString("") { "%02x".format(it) },
  ) + changes).toString()

  /** The download of the staged release completes at its place. */
  private fun complete(apk: File) {
    apk.copyTo(target, true)
    // Marks the request whose id is stored in preferences as finished.
    shadowOf(downloads.getRequest(id())).setStatus(DownloadManager.STATUS_SUCCESSFUL)
  }

  private fun record() = app.getSharedPreferences("brivetor_updates", 0).getString("release", null)
  private fun id() = app.getSharedPreferences("brivetor_updates", 0).getLong("download", -1)

  @Test
  fun stageQueuesOneWifiDownloadAndReusesIt() {
    val manifest = manifest(release())
    assertEquals(true, call("stageUpdate", manifest))
    val request = shadowOf(downloads.getRequest(id()))
    assertEquals("https://updates.example/downloads/brivetor-1.2.3.apk", request.uri.toString())
    assertEquals(DownloadManager.Request.NETWORK_WIFI, request.allowedNetworkTypes)
    assertTrue(request.destination.path!!.endsWith("${Environment.DIRECTORY_DOWNLOADS}/brivetor-update-2.apk"))
    // The manifest is stored exactly as given.
    assertEquals(JSONObject(manifest).toString(), record())
    // Staging the same manifest again reuses the queued request.
    call("stageUpdate", manifest)
    assertEquals(1, downloads.requestCount)
  }

  @Test
  fun stageRejectsEachBadField() {
    val apk = release()
    // Each change alters a single field of an otherwise valid manifest. Each must be refused with
    // IllegalArgumentException before any download is queued.
    for (change in listOf("schema" to 2, "package" to "com.other", "version" to "1.2", "url" to "https://example.com/a.apk",
      "sha256" to "ABC", "sizeBytes" to 0, "minSdk" to 23, "versionCode" to 1, "notes" to "x".repeat(65536))) {
      assertThrows(change.first, IllegalArgumentException::class.java) { call("stageUpdate", manifest(apk, change)) }
    }
    assertEquals(0, downloads.requestCount)
  }

  @Test
  fun stagedUpdateVerifiesTheCompletedArchive() {
    val apk = release()
    call("stageUpdate", manifest(apk))
    // Before the download finishes nothing is reported, but the record is kept.
    assertNull(call("stagedUpdate"))
    assertTrue(record() != null)
    complete(apk)
    assertEquals(mapOf("version" to "1.2.3", "versionCode" to 2L), call("stagedUpdate"))
  }

  @Test
  fun aWrongDigestDropsTheDownloadAndItsRecord() {
    val apk = release()
    // The digest is well formed but does not match the file, so staging succeeds and the check
    // after completion removes both the request and the record.
    call("stageUpdate", manifest(apk, "sha256" to "0".repeat(64)))
    complete(apk)
    assertNull(call("stagedUpdate"))
    assertNull(record())
    assertEquals(0, downloads.requestCount)
  }

  @Test
  fun installAsksForPermissionThenStartsTheInstaller() {
    // With nothing staged, installUpdate throws.
    assertThrows(IllegalArgumentException::class.java) { call("installUpdate") }
    val apk = release()
    call("stageUpdate", manifest(apk))
    complete(apk)
    // Without the unknown-sources permission, it opens that settings screen for this package and
    // returns permission.
    assertEquals("permission", call("installUpdate"))
    val settings = shadowOf(app).nextStartedActivity
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
    assertEquals("package:${app.packageName}", settings.dataString)
    shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
    assertEquals("installer", call("installUpdate"))
    val installer = shadowOf(app).nextStartedActivity
    assertEquals(Intent.ACTION_VIEW, installer.action)
    // The installer receives the download's content URI with read access granted.
    assertEquals("content://downloads/all_downloads/${id()}", installer.dataString)
    assertEquals("application/vnd.android.package-archive", installer.type)
    assertTrue(installer.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
  }
}
