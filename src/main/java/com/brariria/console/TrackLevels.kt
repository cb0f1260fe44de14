package com.brariria.console

/** Уровни трека: mix и bass. Формат:
 *  byte 0 = rate, затем mix[N], затем bass[N].
 *  rate==0 или битые данные → null. */
class TrackLevels(val rate: Int, val mix: ByteArray, val bass: ByteArray) {

    /**
     * toByte keeps only the low 8 bits of rate.
     */
    fun pack(): ByteArray = byteArrayOf(rate.toByte()) + mix + bass

    companion object {
        fun unpack(data: ByteArray): TrackLevels? {
            // Needs the rate byte plus equal-length mix and bass arrays, each with at least one
            // sample. For example, 7 bytes gives n = 3.
            if (data.size < 3 || (data.size - 1) % 2 != 0) return null
            // The mask reads the byte as unsigned, so rate ranges from 1 to 255.
            val rate = data[0].toInt() and 0xFF
            if (rate == 0) return null
            val n = (data.size - 1) / 2
            return TrackLevels(rate,
                data.copyOfRange(1, 1 + n), data.copyOfRange(1 + n, 1 + 2 * n))
        }
    }
}
