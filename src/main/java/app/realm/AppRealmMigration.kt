/*
 * Upgrades a stored Realm schema from an older version to the newest by running one version step
 * after another. migrate starts at the stored version, and each if-block handles one version and
 * then advances the local counter, so a database at version 10 runs the blocks for 10, 11, 12 and
 * onward in a single call. The private helpers bundle the addField and transform calls that the
 * steps share; transform rewrites every existing object of a class, which is how new required
 * fields get chosen values instead of type defaults. A stored version outside 1 to 25 matches no
 * block and changes nothing.
 */
package app.realm

import io.realm.DynamicRealm
import io.realm.DynamicRealmObject
import io.realm.FieldAttribute
import io.realm.RealmMigration
import io.realm.RealmObjectSchema

class AppRealmMigration: RealmMigration {

    /**
     * Adds every name in fieldNames with the same type and the same attributes; an empty array
     * adds nothing.
     */
    private fun addFieldsToAll(realmObjectSchema: RealmObjectSchema, realmFieldType: Class<*>, fieldNames: Array<String>, vararg fieldAttributes: FieldAttribute) {
        for (fieldName in fieldNames) {
            realmObjectSchema.addField(fieldName, realmFieldType, *fieldAttributes)
        }
    }

    /**
     * Adds an int profileId to a class and sets it to 1 on every existing object. This ties old
     * rows to the default profile that the version-18 step creates with primary key 1, so that
     * profile is created before this helper runs.
     */
    private fun addProfileIdField(schema: RealmObjectSchema) {
        schema.addField("profileId", Int::class.javaPrimitiveType!!)
            .transform() {
                setDefaultProfileId(it)
            }
    }

    private fun setDefaultProfileId(obj: DynamicRealmObject) {
        obj.setInt("profileId", 1)
    }

    /**
     * Every object transformed in the same step gets the time of the migration, not its real
     * creation time.
     */
    private fun setCreatedAtNow(obj: DynamicRealmObject) {
        obj.setLong("createdAt", System.currentTimeMillis())
    }

    private fun setDefaultAmounts(obj: DynamicRealmObject) {
        obj.setString("amountFrom", "0")
        obj.setString("amountTo", "0")
    }

    private fun setTradingDisabled(obj: DynamicRealmObject) {
        obj.setBoolean("isEnableTrading", false)
    }

    /**
     * The parameter is shadowed by a mutable copy so each block can advance it and hand control to
     * the next block.
     */
    override fun migrate(realm: DynamicRealm, oldVersion: Long, newVersion: Long) {
        var oldVersion = oldVersion
        val schema = realm.schema

        // The !! here makes the whole migration throw if WalletInfo is absent, unlike later steps
        // that use ?. and skip a missing class.
        if (oldVersion == 1L) {
            schema.create("SeedInfo")
                .addField("id", Int::class.javaPrimitiveType!!, FieldAttribute.PRIMARY_KEY, FieldAttribute.REQUIRED)
                .addField("seedWord", String::class.java)


            schema["WalletInfo"]!!
                .addField("alias", String::class.java)
                .addField("hdPath", String::class.java)
                .addField("seedID", Int::class.javaPrimitiveType!!)

            oldVersion++
        }

        // Version 2 needs no schema change; this block only moves the counter so the chain still
        // reaches version 3.
        if (oldVersion == 2L) {
            oldVersion++
        }

        if (oldVersion == 3L) {
            schema.create("Token")
                .addField("symbol", String::class.java, FieldAttribute.REQUIRED)
                .addField("name", String::class.java, FieldAttribute.REQUIRED)
                .addField("contractAddress", String::class.java, FieldAttribute.REQUIRED)
                .addField("decimals", Int::class.javaPrimitiveType!!, FieldAttribute.REQUIRED)
                .addField("description", String::class.java, FieldAttribute.REQUIRED)
                .addField("logo", String::class.java, FieldAttribute.REQUIRED)

            oldVersion++
        }

        if (oldVersion == 4L) {
            // This local schema shadows the realm schema inside the block, so addFieldsToAll
            // receives the new Portfolio class.
            val schema = schema.create("Portfolio")

            val fields = arrayOf("apiKey", "secretKey", "name", "type")
            // Adds apiKey, secretKey, name and type as four required strings.
            addFieldsToAll(schema, String::class.java, fields, FieldAttribute.REQUIRED)

            oldVersion++
        }

        if (oldVersion == 5L) {
            // Inside apply, addField is called on NotifyObject; if that class is missing the step
            // is skipped, but the version still advances.
            schema["NotifyObject"]?.apply {
                addField("read", Int::class.javaPrimitiveType!!, FieldAttribute.REQUIRED)
                addField("groupType", String::class.java, FieldAttribute.REQUIRED)
            }
            oldVersion++
        }

        if (oldVersion == 6L) {
            schema["Token"]?.addField("chain", String::class.java, FieldAttribute.REQUIRED)
            oldVersion++
        }

        if (oldVersion == 7L) {
            // addField returns the same schema, so the ?. chain adds all three fields when Token
            // exists and none when it does not.
            schema["Token"]?.addField("code", String::class.java, FieldAttribute.REQUIRED)
                ?.addField("hash", Int::class.javaPrimitiveType!!, FieldAttribute.REQUIRED)
                ?.addField("priority", Int::class.javaPrimitiveType!!, FieldAttribute.REQUIRED)
            oldVersion++
        }

        if (oldVersion == 8L) {
            // time is the primary key, so two contacts with the same timestamp cannot both be
            // stored.
            schema.create("ContactObject")
                .addField("time", Long::class.javaPrimitiveType!!, FieldAttribute.PRIMARY_KEY, FieldAttribute.REQUIRED)
                .addField("address", String::class.java, FieldAttribute.REQUIRED)
                .addField("name", String::class.java, FieldAttribute.REQUIRED)
                .addField("chain", String::class.java, FieldAttribute.REQUIRED)
            oldVersion++
        }

        if (oldVersion == 9L) {
            schema.create("HistoryObject")
                .addField("url", String::class.java, FieldAttribute.PRIMARY_KEY, FieldAttribute.REQUIRED)
                .addField("description", String::class.java, FieldAttribute.REQUIRED)
                .addField("favicon", ByteArray::class.java, FieldAttribute.REQUIRED)
                .addField("time", Long::class.javaPrimitiveType!!, FieldAttribute.REQUIRED)
            oldVersion++
        }

        if (oldVersion == 10L) {
            schema["Portfolio"]?.let {
                it.addField("createdAt", Long::class.javaPrimitiveType!!, FieldAttribute.REQUIRED)
                // Without this transform every existing portfolio would keep the long type's
                // default instead of a real time.
                it.transform{obj ->
                    setCreatedAtNow(obj)
                }
            }
            oldVersion++
        }

        if (oldVersion == 11L) {
            schema.create("JalvenoTransaction")
                .addField("id", String::class.java, FieldAttribute.PRIMARY_KEY, FieldAttribute.REQUIRED)
                .addField("createdAt", Long::class.javaPrimitiveType!!, FieldAttribute.REQUIRED)
                .addField("moneyReceived", Long::class.javaPrimitiveType!!, FieldAttribute.REQUIRED)
                .addField("moneySent", Long::class.javaPrimitiveType!!, FieldAttribute.REQUIRED)
                .addField("payinConfirmations", Int::class.javaPrimitiveType!!, FieldAttribute.REQUIRED)
                .addField("status", String::class.java, FieldAttribute.REQUIRED)
                .addField("currencyFrom", String::class.java, FieldAttribute.REQUIRED)
                .addField("currencyTo", String::class.java, FieldAttribute.REQUIRED)
                .addField("payinAddress", String::class.java, FieldAttribute.REQUIRED)
                .addField("payinExtraId", String::class.java)
                .addField("payinHash", String::class.java)
                .addField("amountExpectedFrom", Double::class.javaPrimitiveType!!, FieldAttribute.REQUIRED)
                .addField("payoutAddress", String::class.java, FieldAttribute.REQUIRED)
                .addField("payoutExtraId", String::class.java)
                .addField("payoutHash", String::class.java)
                .addField("refundHash", String::class.java)
                .addField("amountExpectedTo", Double::class.javaPrimitiveType!!, FieldAttribute.REQUIRED)
                .addField("networkFee", String::class.java)
                .addField("jalvenoFee", String::class.java)
                .addField("apiExtraFee", String::class.java)

            oldVersion++
        }
        if (oldVersion == 12L) {
            // The transform runs over every JalvenoTransaction object and sets both new amounts
            // to "0", not only the field it is chained to.
            schema["JalvenoTransaction"]?.let {
                it.addField("amountFrom", String::class.java, FieldAttribute.REQUIRED)
                it.addField("amountTo", String::class.java, FieldAttribute.REQUIRED)
                    .transform {
                        setDefaultAmounts(it)
                    }
            }

            schema.create("Bookmark")
                .addField("url", String::class.java, FieldAttribute.PRIMARY_KEY, FieldAttribute.REQUIRED)
                .addField("name", String::class.java, FieldAttribute.REQUIRED)
                .addField("favicon", ByteArray::class.java, FieldAttribute.REQUIRED)
                .addField("createdAt", Long::class.javaPrimitiveType!!, FieldAttribute.REQUIRED)

            schema["Portfolio"]?.let {
                // Existing portfolios all start with trading turned off.
                it.addField("isEnableTrading", Boolean::class.javaPrimitiveType!!, FieldAttribute.REQUIRED)
                it.transform() {obj ->
                    setTradingDisabled(obj)
                }
            }

            oldVersion++
        }

        if (oldVersion == 13L) {
            schema["Portfolio"]
                ?.addField("passphrase", String::class.java, FieldAttribute.REQUIRED)

            oldVersion++
        }

        if(oldVersion == 14L) {
            // Only the field name changes; stored values stay with the renamed field.
            schema["Portfolio"]?.renameField("type", "_type")
            schema["Bookmark"]?.addField("chain", String::class.java, FieldAttribute.REQUIRED)

            oldVersion++
        }
        if (oldVersion == 15L) {
            schema["Bookmark"]?.apply {
                // The key moves from url to createdAt, so existing bookmarks need distinct
                // createdAt values or addPrimaryKey throws; after this the same url can be stored
                // more than once.
                removePrimaryKey()
                addPrimaryKey("createdAt")
            }

            oldVersion++
        }

        if (oldVersion == 16L) {
            // All tokens are deleted before code becomes the primary key, because rows upgraded at
            // version 7 received the same default code and a key requires distinct values.
            realm.delete("Token")
            schema["Token"]?.addPrimaryKey("code")

            oldVersion++
        }

        if (oldVersion == 17L) {
            schema["Token"]?.let { it.addField("logoType", String::class.java, FieldAttribute.REQUIRED) }

            oldVersion++
        }

        if (oldVersion == 18L) {
            schema.create("JalritroPayment")
                .addField("paymentID", String::class.java, FieldAttribute.PRIMARY_KEY, FieldAttribute.REQUIRED)
                .addField("status", String::class.java, FieldAttribute.REQUIRED)
                .addField("chain", String::class.java, FieldAttribute.REQUIRED)
                .addField("txHash", String::class.java, FieldAttribute.REQUIRED)
                .addField("amountUnit", String::class.java, FieldAttribute.REQUIRED)
                .addField("priceUnit", String::class.java, FieldAttribute.REQUIRED)

            // Each same...WithProfileId field is added as a primitive int and then made nullable,
            // so the default profile created below can store null in it.
            schema.create("Profile")
                .addField("id", Int::class.javaPrimitiveType!!, FieldAttribute.PRIMARY_KEY, FieldAttribute.REQUIRED)
                .addField("name", String::class.java, FieldAttribute.REQUIRED)
                .addField("avatar", String::class.java)
                .addField("disabledNotificationGroups", String::class.java, FieldAttribute.REQUIRED)
                .addField("hiddenTokens", String::class.java, FieldAttribute.REQUIRED)
                .addField("samePortfolioWithProfileId", Int::class.javaPrimitiveType!!)
                    .setNullable("samePortfolioWithProfileId", true)
                .addField("sameNotificationSettingsWithProfileId", Int::class.javaPrimitiveType!!)
                    .setNullable("sameNotificationSettingsWithProfileId", true)
                .addField("sameWalletWithProfileId", Int::class.javaPrimitiveType!!)
                    .setNullable("sameWalletWithProfileId", true)
                .addField("sameTokenHiddenSettingWithProfileId", Int::class.javaPrimitiveType!!)
                    .setNullable("sameTokenHiddenSettingWithProfileId", true)

            // Creates the profile with primary key 1 before profileId is added to the other
            // classes, so every existing seed, wallet and portfolio defaults to a profile that
            // exists.
            realm.createObject("Profile", 1).apply {
                setString("name", "Profile 1")
                setString("disabledNotificationGroups", "whale")
                setString("hiddenTokens", "")
                setNull("samePortfolioWithProfileId")
                setNull("sameNotificationSettingsWithProfileId")
                setNull("sameWalletWithProfileId")
                setNull("sameTokenHiddenSettingWithProfileId")
            }
            
            schema["SeedInfo"]?.let {
                addProfileIdField(it)
            }
            
            schema["WalletInfo"]?.let {
                addProfileIdField(it)
            }

            schema["Portfolio"]?.let {
                addProfileIdField(it)
            }

            // The _token link needs the Token class, and the !! throws if it is missing; the
            // deeper indentation is only layout, and every call in the chain still applies to
            // Transaction.
            schema.create("Transaction")
                .addField("txHash", String::class.java, FieldAttribute.PRIMARY_KEY, FieldAttribute.REQUIRED)
                .addField("chain", String::class.java, FieldAttribute.REQUIRED)
                .addField("from", String::class.java, FieldAttribute.REQUIRED)
                .addField("to", String::class.java, FieldAttribute.REQUIRED)
                .addField("time", Long::class.javaPrimitiveType!!, FieldAttribute.REQUIRED)
                    .addField("confirmations", Int::class.javaPrimitiveType!!, FieldAttribute.REQUIRED)
                    .addField("_value", String::class.java)
                    .addRealmObjectField("_token", schema["Token"]!!)
                    .addField("isReceive", Boolean::class.javaPrimitiveType!!, FieldAttribute.REQUIRED)
                    .addField("isFail", Boolean::class.javaPrimitiveType!!, FieldAttribute.REQUIRED)

            oldVersion++
        }

        if (oldVersion == 19L) {
            // Dropping these fields also discards the values the previous step wrote into the
            // default profile.
            schema["Profile"]?.let {
                it.removeField("avatar")
                it.removeField("disabledNotificationGroups")
                it.removeField("sameNotificationSettingsWithProfileId")
            }

            oldVersion++
        }
        if (oldVersion == 20L) {
            schema["Transaction"]?.let {
                it.removeField("confirmations")
                it.removeField("isFail")
            }

            oldVersion++
        }
        if (oldVersion == 21L) {
            // Removing the class deletes all its stored objects along with the schema.
            schema.remove("JalvenoTransaction")
            oldVersion++
        }

        if (oldVersion == 22L) {
            schema["Bookmark"]?.let {
                // favicon changes from bytes to a string by removing and re-adding the field, so
                // stored icons are discarded and every bookmark gets the type's default value.
                it.removeField("favicon")
                it.addField("favicon", String::class.java, FieldAttribute.REQUIRED)
            }
            schema["NotifyObject"]?.let {
                it.removeField("notificationId")
                it.removeField("imageUrl")
            }
            oldVersion++
        }

        if (oldVersion == 23L) {
            schema["Transaction"]?.removeField("isReceive")
            oldVersion++
        }

        if (oldVersion == 24L) {
            // Empties Token again without touching its schema; Transaction._token links that
            // pointed at deleted tokens become null.
            realm.delete("Token")
            oldVersion++
        }

        if (oldVersion == 25L) {
            // Both fields are made required before type is renamed to network; this block does not
            // advance oldVersion, so it ends the chain.
            schema["WalletInfo"]?.apply {
                setRequired("type", true)
                setRequired("address", true)
                renameField("type", "network")
            }
        }
    }
}
