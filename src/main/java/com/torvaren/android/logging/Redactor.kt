package com.torvaren.android.logging

/**
 * Вписывает маску на место секретов до того, как строка попадёт в файл.
 *
 * Две стратегии в связке:
 *  - дословные значения, зарегистрированные заранее, заменяются везде, где встретятся;
 *  - узнавание формы - токены и значения ключей, которые никто не регистрировал.
 *
 * Секрет короче восьми символов не регистрируется.
 */
class Redactor {
    private val secrets = mutableSetOf<String>()

    @Synchronized
    fun registerSecret(value: String) {
        if (value.length >= MIN_SECRET_LENGTH) secrets.add(value)
    }

    @Synchronized
    fun redact(message: String): String {
        var result = message
        // Literal secrets are replaced first, so a pattern cannot mask part of a secret and leave
        // the rest unmatched.
        for (secret in secrets) {
            result = result.replace(secret, MASK)
        }
        for (pattern in PATTERNS) {
            // Patterns run in order on already masked text. "Authorization: Bearer abc" becomes
            // "Authorization: Bearer ***", then the key pattern turns it into "Authorization: ***
            // ***".
            result = pattern.replace(result) { it.groupValues[1] + MASK }
        }
        return result
    }

    private companion object {
        const val MIN_SECRET_LENGTH = 8
        const val MASK = "***"

        /**
         * Во всех трёх шаблонах группа номер один сохраняется перед маской.
         */
        val PATTERNS =
            listOf(
                // Bearer-токен.
                Regex("(Bearer )\\S+"),
                // Отдельное слово base64 длиной 44 символа.
                Regex("()(?<![A-Za-z0-9+/])[A-Za-z0-9+/]{42}[A-Za-z0-9+/=]{2}(?![A-Za-z0-9+/=])"),
                // Значение после имени вроде token, key, secret, password или authorization.
                Regex("((?:token|key|secret|password|authorization)\"?\\s*[:=]\\s*\"?)[^\\s\",}]+", RegexOption.IGNORE_CASE),
            )
    }
}
