/*
 * Remembers which screen was last open, plus the arguments that screen needs, in one private
 * SharedPreferences file. Each save method writes the screen marker and its data in a single
 * editor, so both change together. Each get method returns null when its key field is missing;
 * otherwise it returns a map with string keys whose values the caller must cast. Switching screens
 * never erases older data keys. Only clearState does that, while clearActivityState drops just the
 * marker.
 */
package com.ixlalio.sihaymenu2

import android.content.Context
import android.content.SharedPreferences

/**
 * Gestor de estado de la aplicación usando SharedPreferences
 * Guarda y recupera el estado de las diferentes actividades
 */
class AppStateManager(context: Context) {

    /**
     * The same file name is used for every instance, so separate AppStateManager objects read and
     * write the same stored values.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences("app_state", Context.MODE_PRIVATE)

    companion object {
        // Holds one of the public ACTIVITY_ names; callers compare getCurrentActivity() against
        // those constants.
        private const val KEY_CURRENT_ACTIVITY = "current_activity"

        // MainActivity
        const val ACTIVITY_MAIN = "MainActivity"

        // MenuActivity
        const val ACTIVITY_MENU = "MenuActivity"
        private const val KEY_RESTAURANT_ID = "restaurant_id"
        private const val KEY_RESTAURANT_NAME = "restaurant_name"
        private const val KEY_IMAGE_URL = "image_url"

        // DetailActivity
        const val ACTIVITY_DETAIL = "DetailActivity"
        private const val KEY_DISH_ID = "dish_id"
        private const val KEY_DELIVERY_LAT = "delivery_lat"
        private const val KEY_DELIVERY_LNG = "delivery_lng"

        // UbicacionMototaxistaActivity
        const val ACTIVITY_UBICACION = "UbicacionMototaxistaActivity"
        private const val KEY_ORDER_ID = "order_id"
        private const val KEY_MOTOTAXI_ID = "mototaxi_id"
        private const val KEY_MOTOTAXI_NAME = "mototaxi_name"
        private const val KEY_DELIVERY_ADDRESS = "delivery_address"
    }

    // --- MÉTODOS GENERALES ---

    fun saveCurrentActivity(activityName: String) {
        // apply() makes the value visible to later reads at once and writes it to disk in the
        // background, so nothing reports a failed write.
        prefs.edit().putString(KEY_CURRENT_ACTIVITY, activityName).apply()
    }

    fun getCurrentActivity(): String? {
        return prefs.getString(KEY_CURRENT_ACTIVITY, null)
    }

    // --- MÉTODOS PARA MENUACTIVITY ---

    fun saveMenuState(restaurantId: String, restaurantName: String, imageUrl: String) {
        prefs.edit().apply {
            putString(KEY_CURRENT_ACTIVITY, ACTIVITY_MENU)
            putString(KEY_RESTAURANT_ID, restaurantId)
            putString(KEY_RESTAURANT_NAME, restaurantName)
            putString(KEY_IMAGE_URL, imageUrl)
            apply()
        }
    }

    fun getMenuData(): Map<String, Any?>? {
        // The restaurant id decides whether menu state exists. A missing name or image URL comes
        // back as an empty string instead of null.
        val restaurantId = prefs.getString(KEY_RESTAURANT_ID, null) ?: return null
        return mapOf(
            "restaurantId" to restaurantId,
            "restaurantName" to prefs.getString(KEY_RESTAURANT_NAME, ""),
            "imageUrl" to prefs.getString(KEY_IMAGE_URL, "")
        )
    }

    // --- MÉTODOS PARA DETAILACTIVITY ---

    fun saveDetailState(dishId: Int, userLat: Double, userLng: Double) {
        prefs.edit().apply {
            putString(KEY_CURRENT_ACTIVITY, ACTIVITY_DETAIL)
            putInt(KEY_DISH_ID, dishId)
            // SharedPreferences has no double type, so coordinates are kept as Float. Near 77
            // degrees this rounds by a few millionths of a degree.
            putFloat(KEY_DELIVERY_LAT, userLat.toFloat())
            putFloat(KEY_DELIVERY_LNG, userLng.toFloat())
            apply()
        }
    }

    fun getDetailData(): Map<String, Any>? {
        // -1 marks "not saved", so a dish stored with id -1 would read back as no detail state.
        val dishId = prefs.getInt(KEY_DISH_ID, -1)
        if (dishId == -1) return null

        // These coordinate keys are shared with saveUbicacionState, so this returns whichever of
        // the two screens saved last. The literal fallbacks apply only when neither screen has
        // saved a coordinate.
        val lat = prefs.getFloat(KEY_DELIVERY_LAT, -12.0431f).toDouble()
        val lng = prefs.getFloat(KEY_DELIVERY_LNG, -77.0282f).toDouble()

        return mapOf(
            "dishId" to dishId,
            "userLat" to lat,
            "userLng" to lng
        )
    }

    // --- MÉTODOS PARA UBICACIONMOTOTAXISTAACTIVITY ---

    fun saveUbicacionState(
        orderId: String,
        mototaxiId: String,
        mototaxiName: String,
        deliveryAddress: String,
        deliveryLat: Double,
        deliveryLng: Double
    ) {
        prefs.edit().apply {
            putString(KEY_CURRENT_ACTIVITY, ACTIVITY_UBICACION)
            putString(KEY_ORDER_ID, orderId)
            putString(KEY_MOTOTAXI_ID, mototaxiId)
            putString(KEY_MOTOTAXI_NAME, mototaxiName)
            putString(KEY_DELIVERY_ADDRESS, deliveryAddress)
            putFloat(KEY_DELIVERY_LAT, deliveryLat.toFloat())
            putFloat(KEY_DELIVERY_LNG, deliveryLng.toFloat())
            apply()
        }
    }

    fun getUbicacionData(): Map<String, Any?>? {
        val orderId = prefs.getString(KEY_ORDER_ID, null) ?: return null
        // Presence of the order id alone decides whether tracking state exists. The other strings
        // fall back to empty, and the coordinates fall back to fixed literals that differ from
        // those in getDetailData.
        return mapOf(
            "orderId" to orderId,
            "mototaxiId" to prefs.getString(KEY_MOTOTAXI_ID, ""),
            "mototaxiName" to prefs.getString(KEY_MOTOTAXI_NAME, ""),
            "deliveryAddress" to prefs.getString(KEY_DELIVERY_ADDRESS, ""),
            "deliveryLat" to prefs.getFloat(KEY_DELIVERY_LAT, -12.046374f).toDouble(),
            "deliveryLng" to prefs.getFloat(KEY_DELIVERY_LNG, -77.04279f).toDouble()
        )
    }

    // --- MÉTODOS DE LIMPIEZA ---

    fun clearState() {
        // Erases every key, including all screens' data and the current-activity marker.
        prefs.edit().clear().apply()
    }

    fun clearActivityState() {
        // Keeps restaurant, dish and order data, so a later get call still returns the last saved
        // values.
        prefs.edit().remove(KEY_CURRENT_ACTIVITY).apply()
    }
}
