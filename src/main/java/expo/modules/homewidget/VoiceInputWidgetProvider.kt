/*
 * Quick-input widget variant that switches the launcher to voice input.
 */
package expo.modules.homewidget

class VoiceInputWidgetProvider : QuickInputWidgetProvider() {
    override val isVoiceInput: Boolean = true
}
