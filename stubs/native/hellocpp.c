/* Stand-in for libhellocpp, the cocos2d-x game's native library: empty, so that
 * System.loadLibrary("hellocpp") succeeds. */
