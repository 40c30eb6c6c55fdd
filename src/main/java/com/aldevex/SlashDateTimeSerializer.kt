/*
 * Converts Date fields to and from day-first text in the pattern dd/MM/yyyy HH:mm:ss.SSS for
 * kotlinx.serialization, through one SimpleDateFormat held by the object.
 */
package com.aldevex

import android.annotation.SuppressLint
import java.text.SimpleDateFormat
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import timber.log.Timber

/**
 * This serializes data using explicit date format.
 */
@SuppressLint("SimpleDateFormat")
object SlashDateTimeSerializer: KSerializer<java.util.Date?> {
    private val df: SimpleDateFormat = SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS")

    override fun deserialize(decoder: Decoder): java.util.Date? {
        var date: java.util.Date? = null
        try{
            date = df.parse(decoder.decodeString())
        }catch(e:Exception){
            Timber.e(e)
        }
        return date
    }

    override fun serialize(encoder: Encoder, obj: java.util.Date?) {
        // A null Date is written as an empty string. Reading that back, like any other text that
        // does not parse, logs the error and yields null, so null survives a round trip.
        val dateString = if (obj == null) "" else df.format(obj)
        encoder.encodeString(dateString)
    }

    override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor("java.util.Date", null, 0)
}
