// Stands in for the Flutter engine cache: engines by id.
package io.flutter.embedding.engine

class FlutterEngineCache private constructor() {
    private val engines = HashMap<String, FlutterEngine>()

    fun get(id: String): FlutterEngine? = engines[id]
    fun put(id: String, engine: FlutterEngine?) { if (engine == null) engines.remove(id) else engines[id] = engine }
    fun remove(id: String) = engines.remove(id)

    companion object {
        private val instance = FlutterEngineCache()
        @JvmStatic fun getInstance() = instance
    }
}
