/*
 * Keeps an in-memory list of commute times, loaded once from CommuteTimePreferences, and sends
 * network requests for either single routes or travel-time polygons, choosing the drive-time or
 * walk-score path from the commute type and two lazily read enabled flags. Polygon requests raise
 * a load counter and pass this manager as the listener, so the callbacks at the end lower it,
 * store the polygons, save and post an Apply event. The pending flag, recomputed by
 * updatePendingFlag, gates updateTime and sendPendingRequests; when it is off, Clear events are
 * posted instead. Each entry's position is its index in the list, and adds, replacements and
 * removals keep the two in step and write the result back to preferences.
 */
package com.aldevex.commute

import android.widget.Toast
import com.aldevex.BaseApplication
import com.aldevex.StringIds
import com.aldevex.commute.constants.CommuteType
import com.aldevex.commute.http.combinedTravelTimeTask
import com.aldevex.commute.http.executeDriveTimePolygonRequest
import com.aldevex.commute.http.executeDriveTimeRouteRequest
import com.aldevex.commute.http.executeWalkScorePolygonRequest
import com.aldevex.commute.http.executeWalkScoreRouteRequest
import com.aldevex.commute.models.CommuteTime
import com.aldevex.db.network.NetworkService
import com.aldevex.events.CommuteTimeEvent
import com.aldevex.events.EventBusHelper
import com.aldevex.search.Coordinate
import com.aldevex.search.CoordinateRegion
import com.aldevex.search.CoordinateRegionMinMax
import com.aldevex.search.CoordinateRegionPolygon
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import javax.inject.Inject

class CommuteTimeManager private constructor() : CommuteTimeListener {

    @Inject
    lateinit var networkService: NetworkService
    private val inrixEnabled: Boolean by lazy(CommuteTimeManagerInrixEnabledClosure2)
    private val walkScoreEnabled: Boolean by lazy(CommuteTimeManagerWalkScoreEnabledClosure2)
    /**
     * Null whenever the walk-score path is disabled, which turns every walk-score launch into a
     * job that ends without a request.
     */
    private val walkScoreApiKey: String? by lazy { if (walkScoreEnabled) BaseApplication.app.getString(StringIds.walk_score_api_key) else null }
    private val commuteTimes by lazy { CommuteTimePreferences.instance.getAll().toMutableList() }
    private var pending = false
    val isPending get() = pending
    /**
     * Counts polygon requests started but not yet answered; it drives the loading toast and the
     * Apply event's progress flag.
     */
    private val isLoading get() = loadCount > 0
    private var loadCount = 0

    companion object {
        private val sharedInstance by lazy { CommuteTimeManager() }

        fun formatArrivalTime(commuteTime: CommuteTime): String {
            val calendar = Calendar.getInstance()
            val clock = CommuteTimeFormatter.formatClock(commuteTime.arrivalTime)
            val timeItems = clock.split(":").toTypedArray()
            // The clock string must split into at least two numeric parts, or parsing throws
            // instead of returning.
            val hour = Integer.parseInt(timeItems[0])
            val minute = Integer.parseInt(timeItems[1])
            calendar[Calendar.HOUR_OF_DAY] = hour
            calendar[Calendar.MINUTE] = minute
            calendar[Calendar.SECOND] = 0

            // move forward to the Tuesday of the following week (first day is Sunday)
            calendar.add(Calendar.DAY_OF_MONTH, 10 - calendar[Calendar.DAY_OF_WEEK])

            // format as yyyy-MM-dd'T'HH:mm:ss'Z' in UTC
            val calendarTime = calendar.time
            // The calendar holds local time, so formatting in UTC shifts the hour: 08:30 on a
            // device at UTC-5 prints as 13:30:00Z.
            val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"))
            return simpleDateFormat.format(calendarTime)
        }

        @JvmStatic
        fun getInstance(): CommuteTimeManager {
            return sharedInstance
        }
    }

    init {
        BaseApplication.app.appComponent.inject(this)
    }

    @JvmOverloads
    fun sendTravelTimeRequest(
        commuteTime: CommuteTime,
        coordinate: Coordinate?,
        listener: CommuteTypeListener?,
        scope: CoroutineScope = GlobalScope
    ): Job? {
        val commuteType = commuteTime.commuteType
        // Returns a job only when one of the two branches applies; a null coordinate lets the job
        // start but end before any request is made.
        return if (inrixEnabled && CommuteType.isInrixType(commuteType) && commuteType != null) {
            scope.launch {
                executeDriveTimeRouteRequest(
                    networkService,
                    commuteTime,
                    commuteType,
                    coordinate ?: return@launch,
                    listener
                )
            }
        } else if (walkScoreEnabled && CommuteType.isWalkScoreType(commuteType) && commuteType != null) {
            scope.launch {
                walkScoreApiKey?.let { walkScoreApiKey ->
                    coordinate ?: return@launch
                    executeWalkScoreRouteRequest(
                        commuteTime, walkScoreApiKey, commuteType,
                        coordinate, listener
                    )
                }
            }
        } else {
            null
        }
    }

    private fun sendPolygonRequest(commuteTime: CommuteTime, scope: CoroutineScope): Job? {
        // The toast shows only for the first request in a burst, since later ones see the counter
        // already above zero.
        if (!isLoading) {
            Toast.makeText(
                BaseApplication.app,
                "Loading commute data now...",
                Toast.LENGTH_SHORT
            ).show()
        }
        val commuteType = commuteTime.commuteType
        var job: Job? = null
        // Incremented before launching; the matching decrement comes from onCommuteTimeUpdated or
        // onCommuteRegionsLoaded.
        updateLoadCount(true)
        if (inrixEnabled && CommuteType.isInrixType(commuteType)) {
            job = scope.launch {
                executeDriveTimePolygonRequest(
                    networkService,
                    commuteTime,
                    this@CommuteTimeManager
                )
            }
        } else if (walkScoreEnabled && CommuteType.isWalkScoreType(commuteType)) {
            job = scope.launch {
                walkScoreApiKey?.let { walkScoreApiKey ->
                    executeWalkScorePolygonRequest(
                        commuteTime,
                        walkScoreApiKey,
                        this@CommuteTimeManager
                    )
                }
            }
        }
        return job
    }

    @JvmOverloads
    fun sendCommuteTimeRequest(
        commuteTime: CommuteTime,
        coordinate: Coordinate,
        listener: CommuteTypeListener,
        scope: CoroutineScope = GlobalScope
    ): Job {
        // Uses the walk-score key even for other commute types, so with no key the job finishes
        // without calling combinedTravelTimeTask.
        return scope.launch {
            combinedTravelTimeTask(
                networkService, commuteTime,
                walkScoreApiKey ?: return@launch, coordinate, listener
            )
        }
    }

    private fun updateLoadCount(increment: Boolean) {
        if (increment) loadCount++ else loadCount--
    }

    private fun postClearEvent(commuteTime: CommuteTime?) {
        EventBusHelper.postEvent(
            CommuteTimeEvent(
                CommuteTimeEvent.State.Clear,
                false,
                commuteTime
            )
        )
    }

    private fun postApplyEvent(commuteTime: CommuteTime) {
        // Progress is shown only for a time that has never loaded while no other polygon request
        // is still open.
        val showProgress = !commuteTime.hasLoaded && !isLoading
        EventBusHelper.postEvent(
            CommuteTimeEvent(
                CommuteTimeEvent.State.Apply,
                showProgress,
                commuteTime
            )
        )
    }

    /**
     * Stops at the first active time; only when none are active does it clear pending and post the
     * state-less event.
     */
    fun updatePendingFlag() {
        for (commuteTime in commuteTimes) {
            if (commuteTime.isActive) {
                pending = true
                return
            }
        }
        pending = false
        EventBusHelper.postEvent(CommuteTimeEvent(null, false))
    }

    fun replaceTime(commuteTime: CommuteTime?) {
        // The position must already index an existing entry; the old entry at that slot is dropped
        // and the new one saved with its travel times cleared.
        if (commuteTime != null && commuteTimes.size > commuteTime.position) {
            commuteTimes.removeAt(commuteTime.position)
            commuteTimes.add(commuteTime.position, commuteTime)
            commuteTime.clearTravelTimes()
            CommuteTimePreferences.instance.save(commuteTime)
        }
    }

    fun addTime(commuteTime: CommuteTime): Boolean {
        // only allow 3 commute times
        if (commuteTime.position > -1 && commuteTime.position < 3 && !commuteTimes.contains(
                commuteTime
            )
        ) {
            commuteTimes.add(commuteTime)
            CommuteTimePreferences.instance.save(commuteTime)
            return true
        }
        return false
    }

    fun resetAddedTimes() {
        val size: Int = commuteTimes.size - 1
        // Walks down to index 1, leaving the first entry's travel times untouched; an empty or
        // single-entry list does nothing.
        for (i in size downTo 1) {
            val time: CommuteTime = commuteTimes[i]
            time.clearTravelTimes()
        }
    }

    fun getTimes(): List<CommuteTime> {
        return commuteTimes
    }

    val boundingRegion: CoordinateRegion
        get() {
            // Starting values lie outside the valid range so the first box replaces them; with no
            // boxes the result keeps min 181 and max -181, an inverted region.
            var minLat = 181.0
            var maxLat = -181.0
            var minLong = 181.0
            var maxLong = -181.0
            for (commuteTime: CommuteTime in commuteTimes) {
                val minMax: CoordinateRegionMinMax? = commuteTime.boundingBox
                if (minMax != null) {
                    if (minLat > minMax.minLatitude) {
                        minLat = minMax.minLatitude
                    }
                    if (maxLat < minMax.maxLatitude) {
                        maxLat = minMax.maxLatitude
                    }
                    if (minLong > minMax.minLongitude) {
                        minLong = minMax.minLongitude
                    }
                    if (maxLong < minMax.maxLongitude) {
                        maxLong = minMax.maxLongitude
                    }
                }
            }
            return CoordinateRegionMinMax(minLat, minLong, maxLat, maxLong)
        }

    fun sendPendingRequests(scope: CoroutineScope) {
        if (pending) {
            for (commuteTime in commuteTimes) {
                // Each time either applies cached polygons, requests them or posts a Clear event,
                // as decided by updateTime.
                updateTime(commuteTime, scope)
            }
        }
    }

    fun updateTime(commuteTime: CommuteTime?, scope: CoroutineScope) {
        if (commuteTime != null && commuteTime.isActive && pending) {
            // Cached polygons are reused only for a time already held in the list; otherwise a
            // polygon request is sent.
            if (commuteTimes.contains(commuteTime) && commuteTime.hasPolygons()) {
                postApplyEvent(commuteTime)
            } else {
                sendPolygonRequest(commuteTime, scope)
            }
        } else {
            postClearEvent(commuteTime)
        }
    }

    fun removeAdditionalTimes() {
        val size = commuteTimes.size - 1
        // Removing from the end backwards keeps the indices still to be visited valid and
        // preserves the first entry.
        for (i in size downTo 1) {
            removeTime(commuteTimes[i])
        }
    }

    fun removeTime(commuteTime: CommuteTime?) {
        if (commuteTime != null) {
            val size = commuteTimes.size
            // Later entries move down one position first, so positions still match list indices
            // after the removal.
            for (i in commuteTime.position + 1 until size) {
                commuteTimes[i].let { it.position = it.position - 1 }
            }
            commuteTimes.remove(commuteTime)
            postClearEvent(commuteTime)
            // Removing the last active time turns pending off and posts the state-less event
            // before the shortened list replaces the stored one.
            updatePendingFlag()
            CommuteTimePreferences.instance.replaceAll(commuteTimes)
        }
    }

    // ******************** CommuteTimeListener ********************
    override fun onCommuteTimeUpdated(commuteTime: CommuteTime?) {
        updateLoadCount(false)
    }

    override fun onCommuteRegionsLoaded(commuteTime: CommuteTime, polygons: List<CoordinateRegionPolygon>) {
        // The count drops before postApplyEvent reads it, and hasLoaded is set only after posting,
        // so a first load can still request progress.
        updateLoadCount(false)
        commuteTime.polygons = polygons
        // Returns false without adding when the time is already present or out of range, but the
        // save below runs either way.
        addTime(commuteTime)
        CommuteTimePreferences.instance.save(commuteTime)
        postApplyEvent(commuteTime)
        commuteTime.hasLoaded = true
    }

}
