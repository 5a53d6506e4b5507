package com.ralvalix.pegasus.ui.food

import android.content.Context
import android.location.Location
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterEngineCache
import unnamed.LocationProvider

/** The delivery module's engine, cached for the fragment. One engine serves both job types: Dart reads the job type through getSettings. */
fun Context.flutterEngine(jobType: String): FlutterEngine =
    FlutterEngineCache.getInstance().get("deliveryAppFlutterEngine") ?: FlutterEngine(this).also { FlutterEngineCache.getInstance().put("deliveryAppFlutterEngine", it) }

fun FoodActivity.hideProgress() = viewModel.hideProgress()

fun Context.getLocation(callback: (Location?) -> Unit) = LocationProvider.getInstance(this).getLastLocation(callback)
