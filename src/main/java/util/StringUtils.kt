package util

object StringUtils {
    /** A metadata key as a field label: "block_hash" and "blockHash" become "Block hash". */
    fun toLabel(key: String): String =
        key.replace(Regex("([a-z0-9])([A-Z])"), "$1 $2").replace('_', ' ').trim()
            .lowercase().replaceFirstChar { it.uppercase() }
}
