package unnamed

/** A person the passenger named to be called in an emergency. */
class EmergencyContact(var id: String? = null, var name: String? = null, var phone: Phone? = null) {
    class Phone(var full: String? = null)
}
