/*
 * Exports and restores the wallet database as one PIN-encrypted file named ".backup" in the folder
 * saved under "backup_folder". backupData turns stored secrets into plaintext, serializes
 * profiles, portfolios, wallets and seeds with Gson into one JSON object, and encrypts it with a
 * key and IV derived from the PIN. restoreData decrypts that file through readBackup, moves every
 * id and id reference into free key ranges, renames clashing profiles and re-encrypts secrets. It
 * then saves everything and deletes the file.
 */
package app.settings

import android.content.ContentResolver
import android.net.Uri
import android.provider.DocumentsContract
import androidx.documentfile.provider.DocumentFile
import app.extensions.deriveKeyIv
import app.extensions.nextPrimaryKey
import app.fio.AesCipher
import wallet.model.Portfolio
import wallet.model.SeedInfo
import app.setup.AppContextHolder.appContext
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.model.Profile
import com.fenbefen.wallet.model.WalletInfo
import io.realm.Realm
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

object BackupHelper {

    // Type classes for Gson deserialization
    class WalletListType : TypeToken<List<WalletInfo>>()
    class PortfolioListType : TypeToken<List<Portfolio>>()
    class ProfileListType : TypeToken<List<Profile>>()
    class SeedListType : TypeToken<List<SeedInfo>>()

    private val appResolver: ContentResolver
        get() = appContext().contentResolver

    /**
     * This is looked up again on each access, and it is null when the folder holds no ".backup"
     * file or the lookup throws.
     */
    private val backupFile: DocumentFile?
        get() {
            val folderUri = Uri.parse(AppPreferences.getString2("backup_folder"))
            return runCatching { DocumentFile.fromTreeUri(appContext(), folderUri)?.findFile(".backup") }.getOrNull()
        }

    // --- Backup -------------------------------------------------------------

    suspend fun backupData(): Unit = withContext(Dispatchers.IO) {
        Realm.getDefaultInstance().use { realm ->
            val profileRealmObjects = realm.copyFromRealm(Profile.getAll())
            val portfolioRealmObjects = realm.copyFromRealm(Portfolio.listAll())

            // Wallet keys → use unencrypted fetch
            val walletRealmObjects = realm.copyFromRealm(WalletInfo.findAllWallets())
                .map {
                    // copyFromRealm gives unmanaged copies, so writing plaintext here changes only
                    // the copies, not the stored rows.
                    it.privateKey = it.getPrivateKeyPlain()
                    it.seedWord = it.getSeedWordPlain()
                    it
                }
            val seedRealmObjects = realm.copyFromRealm(SeedInfo.findAll())
                .map {
                    // Seed phrases go into the payload as plaintext, and restoreData encrypts them
                    // again with CipherHelper.
                    it.seedWord = CipherHelper.decrypt(it.seedWord!!)
                    it
                }

            // Objects → JSON
            val wallets = JSONArray(Gson().toJson(walletRealmObjects))
            val portfolios = JSONArray(Gson().toJson(portfolioRealmObjects))
            val profiles = JSONArray(Gson().toJson(profileRealmObjects))
            val seeds = JSONArray(Gson().toJson(seedRealmObjects))

            // Build JSON payload
            val payload = JSONObject().apply {
                put("wallet", wallets)
                put("portfolio", portfolios)
                put("profile", profiles)
                put("seedword", seeds)
            }

            // Restoring needs the same PIN to derive the same key and IV.
            val keyIv = AesCipher.deriveKeyIv(PinStorage.getPin())
            val cipherBytes = keyIv.encryptString(payload.toString())

            // A null from createFile becomes an exception, and getOrThrow rethrows every failure
            // to the caller of backupData.
            runCatching {
                val outputStream = DocumentFile.fromTreeUri(appContext(), Uri.parse(AppPreferences.getString2("backup_folder")))
                    ?.createFile("text/*", ".backup").let {
                        val file = it ?: throw NullPointerException()
                        appResolver.openOutputStream(file.uri, "w")
                    }
                outputStream?.use {
                    it.write(cipherBytes)
                }

            }.getOrThrow()
        }
    }

    /**
     * Returns the decrypted JSON, or null when there is no backup file or decryption with this PIN
     * throws; the second case shows an invalid-PIN message.
     */
    fun readBackup(pin: String): String? {
        val inputStream = backupFile
            ?.uri
            ?.let { appResolver.openInputStream(it) } ?: return null

        val cipherBytes = inputStream.readBytes()
        inputStream.close()

        val keyIv = AesCipher.deriveKeyIv(pin)
        return try {
            keyIv.decryptToString(cipherBytes)
        } catch (e: Exception) {
            e.printStackTrace()
            ToastHelper.showStringResource(R.string.msg_invalid_pin)
            null
        }
    }

    fun deleteBackup() {
        backupFile?.let {
            DocumentsContract.deleteDocument(appResolver, it.uri)
        }
    }

    fun hasBackup(): Boolean = backupFile != null

    /**
     * A null from readBackup returns at once, so a wrong PIN leaves the database untouched.
     */
    suspend fun restoreData(pin: String) = withContext(Dispatchers.IO) {
        val result: String = readBackup(pin) ?: return@withContext

        val realm = Realm.getDefaultInstance()

        // These offsets are added to restored ids and to the fields that point at them, so links
        // survive. For example, with a next profile key of 5, profile id 2 and every profileId 2
        // both become 7.
        var currentWalletPrimaryKey = realm.nextPrimaryKey(WalletInfo::class.java)
        var currentProfilePrimaryKey = realm.nextPrimaryKey(Profile::class.java)
        var currentSeedWordPrimaryKey = realm.nextPrimaryKey(SeedInfo::class.java)

        val json = JSONObject(result)
        val wallets: List<WalletInfo> = Gson()
            .fromJson(json.getJSONArray("wallet").toString(), WalletListType().type)
        val portfolios: List<Portfolio> = Gson()
            .fromJson(json.getJSONArray("portfolio").toString(), PortfolioListType().type)
        val profiles: List<Profile> = Gson()
            .fromJson(json.getJSONArray("profile").toString(), ProfileListType().type)
        val seedwords: List<SeedInfo> = Gson()
            .fromJson(json.getJSONArray("seedword").toString(), SeedListType().type)

        // If the device has no PIN yet, the PIN that decrypted the backup becomes the app PIN.
        if(!PinStorage.isPinSet()) {
            PinStorage.savePin(pin)
        }

        // Each restored name is added after any renaming, so duplicates within the backup are
        // renamed too.
        val currentProfiles = realm.copyFromRealm(Profile.getAll()).map { it.name }.toMutableList()
        profiles.forEach { profile ->
            profile.id += currentProfilePrimaryKey

            // On a clash, the first "(digits)" group is cut out and the lowest free "(n)" is
            // appended. For example, with "Main" and "Main(1)" taken, a restored "Main(1)" becomes
            // "Main", then "Main(2)".
            if (!isUnused(currentProfiles, profile.name)) {
                val name = profile.name.let {
                    val isQuantity = Regex("""\(\d+\)""").find(profile.name)
                    if (isQuantity != null && !isQuantity.value.isNullOrEmpty())
                    it.removeRange(isQuantity.range) else it
                }

                var count = 1
                while (true) {
                    if (isUnused(currentProfiles, String.format("%s(%d)", name, count)))
                        break
                    count++
                }

                profile.name = String.format("%s(%d)", name, count)
            }

            currentProfiles.add(profile.name)

            // The null-safe plus keeps missing links null and shifts the ones that are set.
            profile.samePortfolioWithProfileId = profile.samePortfolioWithProfileId?.plus(currentProfilePrimaryKey)
            profile.sameTokenHiddenSettingWithProfileId = profile.sameTokenHiddenSettingWithProfileId?.plus(
                currentProfilePrimaryKey
            )
            profile.sameWalletWithProfileId = profile.sameWalletWithProfileId?.plus(currentProfilePrimaryKey)
        }

        seedwords.forEach { seed ->
            seed.id += currentSeedWordPrimaryKey
            seed.seedWord = CipherHelper.encrypt(seed.seedWord!!)
            seed.profileId += currentProfilePrimaryKey
        }

        wallets.forEach { wallet ->
            wallet.id += currentWalletPrimaryKey
            wallet.profileId += currentProfilePrimaryKey
            wallet.seedID = wallet.seedID?.plus(currentSeedWordPrimaryKey)
            // Empty or missing secrets are stored as null instead of being encrypted.
            wallet.seedWord = if (wallet.seedWord.isNullOrEmpty()) null else CipherHelper.encrypt(wallet.seedWord!!)
            wallet.privateKey = if (wallet.privateKey.isNullOrEmpty()) null else CipherHelper.encrypt(wallet.privateKey!!)
        }

        portfolios.forEach { portfolio ->
           portfolio.profileId += currentProfilePrimaryKey
        }

        // A single transaction means a failure saves none of the four lists, and
        // copyToRealmOrUpdate overwrites rows that have the same primary key.
        realm.executeTransaction {
            saveAll(seedwords, profiles, wallets, portfolios, it)
        }
        realm.close()

        deleteBackup()
    }

    private fun isUnused(list: List<String>, item: String) = item !in list

    private fun saveAll(seeds:  List<SeedInfo>, profiles:  List<Profile>, wallets:  List<WalletInfo>, portfolios:  List<Portfolio>, realm: Realm) {
        realm.copyToRealmOrUpdate(seeds)
        realm.copyToRealmOrUpdate(profiles)
        realm.copyToRealmOrUpdate(wallets)
        realm.copyToRealmOrUpdate(portfolios)
    }
}
