package com.vallerio.omniwallet

import android.content.Context
import expo.modules.notifications.service.delegates.ExpoPresentationDelegate

/**
 * Presents Expo's notifications through expo-notifications' own presentation.
 */
class OmniNotificationPresentation(context: Context) : ExpoPresentationDelegate(context)
