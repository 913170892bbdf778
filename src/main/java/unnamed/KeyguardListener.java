/*
 * Callback told whether the keyguard is locked each time that state is reported.
 */
package unnamed;

interface KeyguardListener
{
	void onKeyguardChanged(boolean keyguardLocked);
}
