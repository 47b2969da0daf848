/*
 * Maps the names that framework code reads resource ids by onto this app's R ids. Each entry is a
 * getter that reads the R constant on every access, so nothing is cached. Several names share one
 * id: external_app_files and externalAppFiles, toolbar_back and icBackNormal, toolbar_back_alt and
 * icBackArrow. The share-content and share-image ids also appear in both StringResIds and string.
 * The objects named string and array are lower case, and the ClassName check is suppressed for
 * them.
 */
package welderex.hub

/**
 * Resource ids under the names the framework code reads them by.
 */
object AppResources {

    object StringResIds {
        /**
         * Both spellings return the same id, so either one reaches web_page_external_app_files.
         */
        val external_app_files get() = R.string.web_page_external_app_files
        val externalAppFiles get() = R.string.web_page_external_app_files
        /**
         * The promotion page titles cover the default, red-packet, coupon and combined
         * red-packet-and-coupon cases, followed by the coupon claim results.
         */
        val default_show_title get() = R.string.promotion_default_title
        val hongbao_title get() = R.string.promotion_hongbao_title
        val coupon_title get() = R.string.promotion_coupon_title
        val hongbao_coupon_title get() = R.string.promotion_hongbao_coupon_title
        val coupon_get_success get() = R.string.promotion_coupon_get_success
        val coupon_get_failed get() = R.string.promotion_coupon_get_failed

        /**
         * Launch message, dialog buttons, the three debugger, emulator and debuggable-build tips,
         * and AI stream failure.
         */
        val launchMessage get() = R.string.launch_message
        val confirmButton get() = R.string.confirm_button
        val cancelButton get() = R.string.cancel_button
        val debuggerDetectedTip get() = R.string.debugger_detected_tip
        val emulatorDetectedTip get() = R.string.emulator_detected_tip
        val debuggableBuildTip get() = R.string.debuggable_build_tip
        val aiStreamFailed get() = R.string.ai_stream_failed
        val mediaChannelName get() = R.string.media_channel_name
        val appName get() = R.string.app_name
        val shareFailed get() = R.string.share_failed
        val shareSuccess get() = R.string.share_success
        val shareCancelled get() = R.string.share_cancelled
        val qqNotInstalled get() = R.string.qq_not_installed
        val shareContentEmpty get() = R.string.share_content_empty
        /**
         * The names differ from the ids here: shareNotSupported reads share_channel_unavailable,
         * and shareImageNotFound reads share_image_missing.
         */
        val shareNotSupported get() = R.string.share_channel_unavailable
        val shareImageNotFound get() = R.string.share_image_missing
    }

    /**
     * The ClassName suppression allows the lower-case object name string.
     */
    @Suppress("ClassName")
    object string {
        /**
         * wechat_not_installed reads install_weixin; the other names match their ids or differ
         * only by prefix.
         */
        val wechat_not_installed get() = R.string.install_weixin
        val wechat_api_unavailable get() = R.string.wechat_share_unavailable
        val share_content_empty get() = R.string.share_content_empty
        val share_image_missing get() = R.string.share_image_missing
        val hub_external_app_wechat get() = R.string.hub_external_app_wechat
        val customer_service_unavailable get() = R.string.customer_service_unavailable
        val wechat_version_unsupported get() = R.string.wechat_version_unsupported
    }

    /**
     * Ids of views in the collapsed and expanded media notification layouts. Each collapse id
     * pairs with the expand id for the same control.
     */
    object IdRes {
        val collapseTitle get() = R.id.media_collapse_title
        val collapseSubtitle get() = R.id.media_collapse_subtitle
        val collapseArtwork get() = R.id.media_collapse_artwork
        val collapsePrevious get() = R.id.media_collapse_previous
        val collapseNext get() = R.id.media_collapse_next
        val collapsePlayPause get() = R.id.media_collapse_play_pause
        val collapseStop get() = R.id.media_collapse_stop
        val expandTitle get() = R.id.media_expand_title
        val expandSubtitle get() = R.id.media_expand_subtitle
        val expandArtwork get() = R.id.media_expand_artwork
        val expandPrevious get() = R.id.media_expand_previous
        val expandNext get() = R.id.media_expand_next
        val expandPlayPause get() = R.id.media_expand_play_pause
        val expandStop get() = R.id.media_expand_stop
    }

    /**
     * These are the two notification layouts that hold the views named in IdRes.
     */
    object LayoutRes2 {
        val expandedNotification get() = R.layout.media_notification_expanded
        val collapsedNotification get() = R.layout.media_notification_collapsed
    }

    /**
     * Artwork, transport-control, enabled and disabled, and small-icon drawables for the media
     * notification.
     */
    object DrawableResIds {
        val defaultArtwork get() = R.drawable.media_artwork_default
        val previousEnabled get() = R.drawable.media_previous_enabled
        val previousDisabled get() = R.drawable.media_previous_disabled
        val nextEnabled get() = R.drawable.media_next_enabled
        val nextDisabled get() = R.drawable.media_next_disabled
        /**
         * playVideo is a separate drawable from play.
         */
        val playVideo get() = R.drawable.media_play_video
        val play get() = R.drawable.media_play
        val pause get() = R.drawable.media_pause
        val notificationSmallIcon get() = R.drawable.media_notification_small

        // Web page and promotion page toolbar and empty-state images.
        val toolbar_back get() = R.drawable.toolbar_back
        val toolbar_back_alt get() = R.drawable.toolbar_back_alt
        /**
         * icBackNormal and icBackArrow repeat toolbar_back and toolbar_back_alt under the other
         * names framework code reads.
         */
        val icBackNormal get() = R.drawable.toolbar_back
        val icBackArrow get() = R.drawable.toolbar_back_alt
        /**
         * Empty-state icons for an empty coupon list and an empty red-packet list.
         */
        val empty_coupon_icon get() = R.drawable.empty_coupon_icon
        val empty_hongbao_icon get() = R.drawable.empty_hongbao_icon
    }

    /**
     * The ClassName suppression allows the lower-case object name array.
     */
    @Suppress("ClassName")
    object array {
        /**
         * Array resources for the system part and product part data and the educational-device
         * whitelist.
         */
        val cdspSystemPartData get() = R.array.cdsp_system_part_data
        val cdspProductPartData get() = R.array.cdsp_product_part_data
        val educationalDevicesCdspWhitelist get() = R.array.educational_devices_cdsp_whitelist
    }

    object Layout {
        /**
         * Layout of the loading dialog.
         */
        val loadingDialog get() = R.layout.loading_dialog
    }

    object Anim {
        /**
         * Enter and exit animation resources, returned as ids.
         */
        val enterAnim get() = R.anim.enter_anim
        val exitAnim get() = R.anim.exit_anim
    }
}
