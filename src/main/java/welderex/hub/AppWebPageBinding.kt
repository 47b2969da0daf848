package welderex.hub

/** The web page shows the same layout, app_web_page, as the promotion page, and binds it the same way. */
typealias AppWebPageBinding = AppPromotionPageBinding
