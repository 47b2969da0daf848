/*
 * Builds and refreshes an ongoing media notification that uses two custom layouts, a collapsed and
 * an expanded RemoteViews. buildNotification creates the channel on Android O and later, inflates
 * both layouts, wires their buttons to package-scoped broadcasts and keeps the built Notification
 * in a field. show rebuilds everything, fills in the item's text, artwork and button states, then
 * posts under a fixed id. showPlayIcon, showPauseIcon and onProgress only change the play/pause
 * image in the stored views and repost the same Notification object. show must therefore run
 * before those three methods, because the layouts are lateinit.
 */
package com.welderex.framework.repo.media

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationChannelGroup
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.widget.RemoteViews

import androidx.core.app.NotificationCompat

import com.welderex.framework.base.AppBaseApplication
import com.welderex.framework.repo.media.pojo.AppMediaInfo
import com.welderex.log.api.WelderexLogApi

import welderex.hub.AppResources

class MediaNotification(
    private val context: Context
) {

    private companion object {
        /**
         * Upper bound in pixels for the longer side of the artwork bitmap that loadArtwork
         * returns.
         */
        const val MAX_ARTWORK_SIZE = 256
    }

    private val tag = MediaNotification::class.java.simpleName

    /**
     * Resolved once on first use; a null result makes every create, notify and cancel call below a
     * silent no-op.
     */
    private val notificationManager by lazy {
        context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
    }

    /**
     * The most recent result of buildNotification; the icon methods repost this object after
     * changing its views.
     */
    private var notification: Notification? = null

    /**
     * Assigned only in buildNotification; reading either view before the first build throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var expandContentView: RemoteViews
    private lateinit var collapseContentView: RemoteViews

    /**
     * Cleared by show and showPlayIcon and set by onProgress after it switches to the pause icon,
     * so that switch happens only once per clear.
     */
    private var paused = false

    /**
     * Writes the item's title, subtitle and artwork into both layouts. The previous and next
     * buttons show their enabled image when a neighbour item exists and their disabled image when
     * it does not. The play/pause button is reset to a play image chosen by isVideo.
     */
    private fun updateViews(info: AppMediaInfo, prev:AppMediaInfo?,next:AppMediaInfo?) {
        val artworkBitmap = loadArtwork(info)

        collapseContentView.setTextViewText(AppResources.IdRes.collapseTitle, info.title)
        collapseContentView.setTextViewText(AppResources.IdRes.collapseSubtitle, info.subTitle)
        // One decoded bitmap is shared by both layouts; when loading fails, the bundled default
        // artwork is used instead.
        if (artworkBitmap != null) {
            collapseContentView.setImageViewBitmap(AppResources.IdRes.collapseArtwork, artworkBitmap)
        } else {
            collapseContentView.setImageViewResource(
                AppResources.IdRes.collapseArtwork,
                AppResources.DrawableResIds.defaultArtwork
            )
        }
        if(prev != null){
            collapseContentView.setImageViewResource(
                AppResources.IdRes.collapsePrevious,
                AppResources.DrawableResIds.previousEnabled
            )
            collapseContentView.setImageViewResource(
                AppResources.IdRes.collapsePrevious,
                AppResources.DrawableResIds.previousEnabled
            )
        }else{
            collapseContentView.setImageViewResource(
                AppResources.IdRes.collapsePrevious,
                AppResources.DrawableResIds.previousDisabled
            )
        }
        if(next != null){
            collapseContentView.setImageViewResource(
                AppResources.IdRes.collapseNext,
                AppResources.DrawableResIds.nextEnabled
            )
        }else{
            collapseContentView.setImageViewResource(
                AppResources.IdRes.collapseNext,
                AppResources.DrawableResIds.nextDisabled
            )
        }

        expandContentView.setTextViewText(AppResources.IdRes.expandTitle, info.title)
        expandContentView.setTextViewText(AppResources.IdRes.expandSubtitle, info.subTitle)
        if (artworkBitmap != null) {
            expandContentView.setImageViewBitmap(AppResources.IdRes.expandArtwork, artworkBitmap)
        } else {
            expandContentView.setImageViewResource(
                AppResources.IdRes.expandArtwork,
                AppResources.DrawableResIds.defaultArtwork
            )
        }

        if(prev != null){
            expandContentView.setImageViewResource(
                AppResources.IdRes.expandPrevious,
                AppResources.DrawableResIds.previousEnabled
            )
        }else{
            expandContentView.setImageViewResource(
                AppResources.IdRes.expandPrevious,
                AppResources.DrawableResIds.previousDisabled
            )
        }
        if(next != null){
            expandContentView.setImageViewResource(
                AppResources.IdRes.expandNext,
                AppResources.DrawableResIds.nextEnabled
            )
        }else{
            expandContentView.setImageViewResource(
                AppResources.IdRes.expandNext,
                AppResources.DrawableResIds.nextDisabled
            )
        }

        // Every fresh show starts with a play image; onProgress later replaces it with the pause
        // image.
        if (info.isVideo) {
            expandContentView.setImageViewResource(
                AppResources.IdRes.expandPlayPause, AppResources.DrawableResIds.playVideo
            )
            collapseContentView.setImageViewResource(
                AppResources.IdRes.collapsePlayPause, AppResources.DrawableResIds.playVideo
            )
        } else {
            expandContentView.setImageViewResource(
                AppResources.IdRes.expandPlayPause, AppResources.DrawableResIds.play
            )
            collapseContentView.setImageViewResource(
                AppResources.IdRes.collapsePlayPause, AppResources.DrawableResIds.play
            )
        }
    }

    /**
     * Decodes the artwork file at a reduced size so that its longer side is at most
     * MAX_ARTWORK_SIZE. Returns null when there is no path, the bounds cannot be read, decoding
     * fails, or an exception or OutOfMemoryError is thrown.
     */
    private fun loadArtwork(mediaInfo: AppMediaInfo): Bitmap? {
        try {
            // The rest of this method works on the file path returned by the media client.
            val path = AppMediaClient.get().getArtworkPath(mediaInfo) ?: return null
            val opts = BitmapFactory.Options()
            // This first decode reads only the width and height into opts, without allocating
            // pixels.
            opts.inJustDecodeBounds = true
            BitmapFactory.decodeFile(path, opts)
            val srcWidth = opts.outWidth
            val srcHeight = opts.outHeight
            if (srcWidth <= 0 || srcHeight <= 0) {
                return null
            }
            // Double the sample size until the longer side fits MAX_ARTWORK_SIZE
            var sampleSize = 1
            // Example: a 1000x600 image gives ceil(1000/1)=1000, then ceil(1000/2)=500, then
            // ceil(1000/4)=250, so sampleSize stops at 4. A 300x200 image stops at 2, because
            // ceil(300/2)=150. The Long type keeps the sum from overflowing.
            val maxDimension = Math.max(srcWidth, srcHeight).toLong()
            while ((maxDimension + sampleSize - 1) / sampleSize > MAX_ARTWORK_SIZE) {
                sampleSize *= 2
            }
            opts.inSampleSize = sampleSize
            opts.inJustDecodeBounds = false
            opts.inPreferredConfig = Bitmap.Config.ARGB_8888
            // This second decode uses the same options with pixels enabled, so inSampleSize and
            // the ARGB_8888 config apply.
            val decoded = BitmapFactory.decodeFile(path, opts) ?: return null
            val maxWH = Math.max(decoded.width, decoded.height)
            // A second, exact pass in case the sampled bitmap is still too large. Example: a
            // decoded width of 300 gives scale 256/300 ≈ 0.853, which maps 300 to 256.
            // coerceAtLeast keeps a very thin side from becoming 0.
            if (maxWH > MAX_ARTWORK_SIZE) {
                val scale = MAX_ARTWORK_SIZE.toDouble() / maxWH.toDouble()
                val width = (decoded.width * scale).toInt().coerceAtLeast(1)
                val height = (decoded.height * scale).toInt().coerceAtLeast(1)
                val scaled = Bitmap.createScaledBitmap(decoded, width, height, true)
                // createScaledBitmap may return its input unchanged; recycling in that case would
                // destroy the bitmap being returned.
                if (scaled !== decoded) {
                    decoded.recycle()
                }
                return scaled
            }
            return decoded
        } catch (exception: Exception) {
            WelderexLogApi.exception(tag, exception)
        } catch (error: OutOfMemoryError) {
            WelderexLogApi.exception(tag, error)
        }
        return null
    }

    /**
     * Points the previous, next, play/pause and stop buttons in both layouts at broadcasts limited
     * to this app's package. Each pair of buttons shares one PendingIntent, and the four intents
     * differ only by action string.
     */
    private fun bindActionIntents() {
        val intentPrevious = PendingIntent.getBroadcast(
            context,
            0,
            Intent("com.welderex.media.action.previous").setPackage(context.packageName),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        collapseContentView.setOnClickPendingIntent(AppResources.IdRes.collapsePrevious, intentPrevious)
        expandContentView.setOnClickPendingIntent(AppResources.IdRes.expandPrevious, intentPrevious)

        val intentNext = PendingIntent.getBroadcast(
            context,
            0,
            Intent("com.welderex.media.action.next").setPackage(context.packageName),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        collapseContentView.setOnClickPendingIntent(AppResources.IdRes.collapseNext, intentNext)
        expandContentView.setOnClickPendingIntent(AppResources.IdRes.expandNext, intentNext)


        val intentPlayPause = PendingIntent.getBroadcast(
            context,
            0,
            Intent("com.welderex.media.action.play_pause").setPackage(context.packageName),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        collapseContentView.setOnClickPendingIntent(AppResources.IdRes.collapsePlayPause, intentPlayPause)
        expandContentView.setOnClickPendingIntent(AppResources.IdRes.expandPlayPause, intentPlayPause)


        val intentStop = PendingIntent.getBroadcast(
            context,
            0,
            Intent("com.welderex.media.action.stop").setPackage(context.packageName),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        collapseContentView.setOnClickPendingIntent(AppResources.IdRes.collapseStop, intentStop)
        expandContentView.setOnClickPendingIntent(AppResources.IdRes.expandStop, intentStop)

    }

    /**
     * Builds the notification from scratch on each call. It replaces both RemoteViews, so any
     * earlier view changes, including the play/pause image, are lost until updateViews runs.
     */
    fun buildNotification(): Notification? {
        // Channels and channel groups exist only on API 26 and later. Re-creating them with the
        // same ids on each call is allowed by NotificationManager.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val groupId = "group_id_media"
            val groupName = context.getString(AppResources.StringResIds.mediaChannelName)
            val channelGroup = NotificationChannelGroup(groupId, groupName)
            notificationManager?.createNotificationChannelGroup(channelGroup)

            val channelName = context.getString(AppResources.StringResIds.mediaChannelName)
            val notificationChannel = NotificationChannel(
                AppMediaService.getChannelId(),
                channelName,
                NotificationManager.IMPORTANCE_DEFAULT
            )
            notificationChannel.group = groupId
            // The channel hides these notifications on the lock screen and plays no sound.
            notificationChannel.lockscreenVisibility = (Notification.VISIBILITY_SECRET)
            notificationChannel.setSound(null, null)
            notificationManager?.createNotificationChannel(notificationChannel)
        }

        expandContentView = RemoteViews(context.packageName, AppResources.LayoutRes2.expandedNotification)
        collapseContentView = RemoteViews(context.packageName, AppResources.LayoutRes2.collapsedNotification)

        bindActionIntents()

        // A tap on the notification body starts an activity inside this app's package by action,
        // with an extra that marks the launch as coming from this notification.
        val openIntent = Intent()
        openIntent.setPackage(AppBaseApplication.application.packageName)
        openIntent.action = "action.dict.lesson.media.play"
        openIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        openIntent.putExtra("extra_from_media_notify", true)
        val contentIntent = PendingIntent.getActivity(
            context,
            0,
            openIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        // setOngoing keeps the user from swiping the notification away; the two custom views
        // replace the standard media layout.
        val builder =
            NotificationCompat.Builder(context, AppMediaService.getChannelId())
                .setSmallIcon(AppResources.DrawableResIds.notificationSmallIcon)
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .setGroupSummary(false)
                .setGroup("group_key_media")
                .setCustomContentView(collapseContentView)
                .setCustomBigContentView(expandContentView)
        notification = builder.build()

        return notification
    }

    /**
     * Cancels any existing notification first. A null mediaInfo stops there, which removes the
     * notification. Otherwise it rebuilds, fills in the views and posts, always under the same id.
     */
    fun show(
        mediaInfo: AppMediaInfo?,
        prev:AppMediaInfo?,
        next:AppMediaInfo?
    ) {
        notificationManager?.cancel(2561)
        if (mediaInfo == null) return

        buildNotification()
        // updateViews must run after buildNotification, because the build replaces both views with
        // freshly inflated copies.
        updateViews(mediaInfo,prev,next)
        notificationManager?.notify(2561, notification)

        // Clearing the flag lets the next onProgress switch the button to the pause image.
        paused = false
    }


    /**
     * Sets the plain play image even for video items, then reposts the stored notification.
     * Clearing the flag means a later onProgress switches back to the pause image.
     */
    fun showPlayIcon() {
        val resId = AppResources.DrawableResIds.play
        expandContentView.setImageViewResource(
            AppResources.IdRes.expandPlayPause, resId
        )
        collapseContentView.setImageViewResource(
            AppResources.IdRes.collapsePlayPause, resId
        )
        notificationManager?.notify(2561, notification)
        paused = false
    }

    /**
     * Changes only the image and reposts; the flag is left for the caller to set.
     */
    fun showPauseIcon() {
        val resId = AppResources.DrawableResIds.pause
        expandContentView.setImageViewResource(
            AppResources.IdRes.expandPlayPause, resId
        )
        collapseContentView.setImageViewResource(
            AppResources.IdRes.collapsePlayPause, resId
        )
        notificationManager?.notify(2561, notification)
    }

    /**
     * The total and current values are not read here. Only the first call after show or
     * showPlayIcon changes the icon, so later progress ticks do not repost the notification.
     */
    fun onProgress(total: Long?, current: Long?) {
        if (!paused) {
            showPauseIcon()
            paused = true
        }
    }

}
