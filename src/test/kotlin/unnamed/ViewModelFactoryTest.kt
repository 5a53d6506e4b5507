/*
 * Exercises ViewModelFactory built from a map of classes to providers. An exact key gives its
 * provider's instance, and a class with only a registered subclass gets that subclass's instance.
 * A class with neither throws IllegalArgumentException, and a provider that throws surfaces as a
 * RuntimeException caused by that exception.
 */
package unnamed

import androidx.lifecycle.ViewModel
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import javax.inject.Provider

class ViewModelFactoryTest {
    open class Base : ViewModel()
    class Child : Base()
    class Other : ViewModel()

    private val child = Child()
    private val factory = ViewModelFactory(mapOf(Child::class.java to Provider<ViewModel> { child }))

    @Test
    fun exactClassThenRegisteredSubclass() {
        assertSame(child, factory.create(Child::class.java))
        assertSame(child, factory.create(Base::class.java))
    }

    @Test(expected = IllegalArgumentException::class)
    fun unknownClassThrows() {
        factory.create(Other::class.java)
    }

    @Test
    fun providerFailureIsWrapped() {
        val failing = ViewModelFactory(mapOf(Other::class.java to Provider<ViewModel> { throw IllegalStateException("boom") }))
        val e = runCatching { failing.create(Other::class.java) }.exceptionOrNull()
        assertTrue(e is RuntimeException && e.cause is IllegalStateException)
    }
}
