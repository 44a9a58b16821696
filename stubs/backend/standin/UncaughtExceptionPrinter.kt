package standin

import org.junit.runner.Description
import org.junit.runner.notification.RunListener

/**
 * The test process's handler for exceptions that no thread catches: it prints them, as the JVM does when there is
 * none. The app's Crashlytics hands such an exception on to the handler it finds and ends the process when there is
 * none, as a phone ends the app; here that would end the whole test run, so this one is in place before the first
 * test (the pom names it as surefire's listener).
 */
class UncaughtExceptionPrinter : RunListener() {
    override fun testRunStarted(description: Description?) {
        if (Thread.getDefaultUncaughtExceptionHandler() == null) {
            Thread.setDefaultUncaughtExceptionHandler { thread, e ->
                System.err.print("Exception in thread \"${thread.name}\" ")
                e.printStackTrace()
            }
        }
    }
}
