package settings

/** How a settings row shows and acts (SettingEntity.getType picks it from the row's icon). */
enum class SettingItemType {
    SWITCH, DROPDOWN, PROFILE, SECURITY, LOGIN, NORMAL
}
