package com.aldevex

import android.Manifest
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.hardware.Camera
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.SurfaceView
import android.view.View
import androidx.viewpager.widget.ViewPager
import com.aldevex.activities.HomeSpotterActivity
import com.aldevex.activities.MapActivity
import com.aldevex.homespotter.HomeSpotterCoordinateView
import com.aldevex.homespotter.HomeSpotterOverlayView
import com.aldevex.homespotter.HomeSpotterPreview
import com.aldevex.activities.ListingDetailsActivity
import com.aldevex.search.HomeAnnotation
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.SensorEventBuilder
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

/**
 * HomeSpotter as the launcher's navigation menu opens it. The device is the host: Robolectric's camera, sensors and location
 * manager stand for the phone's; the test turns the phone by feeding the compass the field a phone held upright
 * and facing a heading measures.
 */
@RunWith(RobolectricTestRunner::class)
class HomeSpotterTest {
    private val app = RuntimeEnvironment.getApplication()
    private val sensors = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager

    @Before
    fun device() {
        StandInServer.start()
        // A back-facing camera at id 0; the last test clears it to get a phone without one.
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK })
        // Without both sensors there is no orientation to place markers by.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD))
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA)
        val here = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 44.9440; longitude = -93.2940; time = System.currentTimeMillis()   // Lyndale Ave, Minneapolis
        }
        // The last known GPS fix is the position bearings are measured from.
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here)
    }

    /** the phone held upright, its camera facing [heading] degrees: gravity along its y axis, the earth's field turned */
    private fun face(heading: Double, fieldStrength: Float = 1f) {
        val h = Math.toRadians(heading)
        // fieldStrength scales both parts equally, so it changes the field's size but not the
        // heading it gives.
        val north = 20f * fieldStrength
        val down = 45f * fieldStrength
        // 9.81 along +y is the accelerometer's reading for a phone standing upright, top up.
        val gravity = floatArrayOf(0f, 9.81f, 0f)
        // The field points north and down. At heading 90 the camera faces east, so north lies to
        // the phone's left: field (-20, -45, 0). At heading 0 north lies along -z, where the rear
        // camera looks.
        val field = floatArrayOf((-north * sin(h)).toFloat(), -down, (-north * cos(h)).toFloat())
        repeat(120) {
            shadowOf(sensors).sendSensorEventToListeners(event(Sensor.TYPE_MAGNETIC_FIELD, field))
            shadowOf(sensors).sendSensorEventToListeners(event(Sensor.TYPE_ACCELEROMETER, gravity))
        }
        Thread.sleep(100) // the fragment's sensor thread hands the orientation to the overlay
    }

    private fun event(type: Int, values: FloatArray) =
        SensorEventBuilder.newBuilder().setSensor(sensors.getDefaultSensor(type)).setValues(values.clone())
            .setTimestamp(SystemClock.elapsedRealtimeNanos()).build()


    private fun markers(overlay: HomeSpotterOverlayView): Map<String, HomeSpotterCoordinateView> {
        // The markers are read from the overlay's private field coordinateViews by reflection;
        // renaming that field breaks the test.
        val field = HomeSpotterOverlayView::class.java.getDeclaredField("coordinateViews").apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST")
        return (field.get(overlay) as List<HomeSpotterCoordinateView>).associateBy { it.coordinate.annotation.address }
    }

    /**
     * Markers are placed for the current heading when the overlay draws, so positions are read
     * only after this.
     */
    private fun draw(overlay: HomeSpotterOverlayView) = overlay.draw(Canvas(Bitmap.createBitmap(overlay.width, overlay.height, Bitmap.Config.ARGB_8888)))

    @Test
    fun nearbyListingsStandAtTheirBearingsMoveWithTheHeadingAndOpen() {
        // HomeSpotter searches the offline index, as the map does: the app's start fills it from the server
        val map = AppStart.launch<MapActivity>()
        AppStart.runStartedServices()
        map.findViewById<View>(ViewIds.navHomeSpotter).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val opened = generateSequence { shadowOf(map).nextStartedActivity }.first { it.component?.className == HomeSpotterActivity::class.java.name }
        val activity = Robolectric.buildActivity(HomeSpotterActivity::class.java, opened).setup().get()
        val preview = activity.findViewById<HomeSpotterPreview>(ViewIds.homeSpotterPreview)
        val holder = shadowOf(preview.getChildAt(0) as SurfaceView).fakeSurfaceHolder   // the host's surface comes up
        // The preview starts only once its surface exists; this reports a 1080×1920 surface as the
        // host would.
        holder.callbacks.forEach { it.surfaceCreated(holder); it.surfaceChanged(holder, 0, 1080, 1920) }
        val overlay = activity.findViewById<HomeSpotterOverlayView>(ViewIds.homeSpotterOverlay)
        // Markers appear only after the offline index, filled by the started services, yields
        // listings near the last known location.
        AppStart.runMainLooperUntil { markers(overlay).isNotEmpty() }
        val bryant = "3517 Bryant Ave S"     // south-east of here, bearing 147 degrees
        val hennepin = "2901 Hennepin Ave #504"  // north-west, bearing 328 degrees
        assertEquals(setOf(bryant, hennepin), markers(overlay).keys)

        face(147.0)
        draw(overlay)
        val center = overlay.width / 2
        val atBryant = markers(overlay).getValue(bryant)
        // Centered within a twentieth of the width: 54 px on a 1080 px overlay.
        assertTrue("${atBryant.left} ~ $center", abs(atBryant.left + atBryant.width / 2 - center) < overlay.width / 20)
        // A right edge of 0 means the marker was never laid out.
        assertEquals(0, markers(overlay).getValue(hennepin).right) // behind the phone: never placed
        val bryantLeft = atBryant.left

        face(157.0)  // turned right: the house moves left, by 10 of the camera's degrees
        draw(overlay)
        // Ten degrees to the right must move the marker left by more than an eighth of the width.
        assertTrue(atBryant.left < bryantLeft - overlay.width / 8)

        face(328.0)
        draw(overlay)
        val atHennepin = markers(overlay).getValue(hennepin)
        assertTrue(abs(atHennepin.left + atHennepin.width / 2 - center) < overlay.width / 20)

        // a tap on the marker shows its listing in the pager, a tap on the page opens it
        val x = atHennepin.left + atHennepin.width / 2f
        val y = atHennepin.top + atHennepin.height / 2f
        overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0))
        val pager = (0 until overlay.childCount).map { overlay.getChildAt(it) }.first { it is ViewPager } as ViewPager
        assertEquals(View.VISIBLE, pager.visibility)
        pager.getChildAt(1).performClick()
        val details = shadowOf(activity).nextStartedActivity
        assertEquals(ListingDetailsActivity::class.java.name, details.component!!.className)
        // The details screen gets the tapped listing as a parcelable extra under this key.
        assertEquals(hennepin, details.getParcelableExtra<HomeAnnotation>("com.aldevex.ANNOTATION")!!.address)
    }

    @Test
    fun onAPhoneWithoutARearCameraBackClosesTheScreen() {
        ShadowCamera.clearCameraInfo()
        val activity = Robolectric.buildActivity(HomeSpotterActivity::class.java).setup().get()
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
