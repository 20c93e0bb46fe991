/*
 * Stand-in for the modpack's password screen, which the client shows while the player is not
 * signed in. SayaTrustClient closes it by this class name after an automatic sign-in.
 */
package pl.galbelor.minecraft;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class SayaPasswordScreen extends Screen {
    public SayaPasswordScreen() { super(Component.literal("Logowanie")); }
}
