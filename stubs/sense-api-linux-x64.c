/*
 * Stand-in for the clock-lock vendor's native library: an empty shared library, there only so
 * that Updater's System.load finds a real one. The lock itself is played by SenseApiImpl.java.
 */
