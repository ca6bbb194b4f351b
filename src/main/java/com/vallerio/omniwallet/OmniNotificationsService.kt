/*
 * Expo's notification service, changed only to hand presentation of notifications to
 * OmniNotificationPresentation built for the given context.
 */
package com.vallerio.omniwallet

import android.content.Context
import expo.modules.notifications.service.NotificationsService
import expo.modules.notifications.service.interfaces.PresentationDelegate

class OmniNotificationsService : NotificationsService() {
  override fun getPresentationDelegate(context: Context): PresentationDelegate {
    return OmniNotificationPresentation(context)
  }
}
