package welderex.hub

import java.io.File
import java.net.URI

class LocalUriPolicy(source:String, private val filesDir: File){
    val baseUri: URI
    // Asset directory of the page; only assets below it are served
    private val assetsPath: String?
    // Directory of the local HTML file; only files below it are served
    private val fileRoot: File?

    init{
        val uri =
            if (source.startsWith("assets://"))
            /*
            * assets://chart/index.html
            * */
                URI("file", null, "/android_asset/${source.substringAfter("assets://")}", null)
            else if(File(source).isAbsolute)
                File((source)).toURI()
            else
                URI(source)
        // User info and fragments are rejected for every scheme.
        require(uri.userInfo == null && uri.fragment == null)
        when(uri.scheme?.lowercase()){
            "https" -> {
                // A remote page may not use the reserved host; otherwise isPolicyLocal would treat
                // it as local.
                require(!uri.host.isNullOrEmpty() && uri.host != localHost)
                // An explicit 443 and no port compare equal later, because getEffectivePort maps
                // -1 to 443.
                require(uri.port == -1 || uri.port == 443)
                baseUri = uri
                assetsPath = null
                fileRoot = null
            }
            "file" -> {
                require(uri.authority.isNullOrEmpty() && uri.query == null)
                val path = uri.path ?:
                    error("Missing file path")
                require(isHtmlFile(path))
                if(path.startsWith("/android_asset/")){
                    val value = path.substringAfter("/android_asset/")
                    require(isSafeRelativePath(value))
                    assetsPath = value.substringBeforeLast('/', "")
                    fileRoot = null
                    baseUri = URI("https", localHost, "/assets/$value", null)
                }else{
                    // Both paths are canonicalized before the containment check, so ".." segments
                    // cannot escape filesDir.
                    val htmlFile = File(uri).canonicalFile
                    val root = filesDir.canonicalFile
                    require(htmlFile.isWithin(root))
                    fileRoot = htmlFile.parentFile ?:
                        error("Missing parent directory")
                    this.assetsPath = null
                    // For example, filesDir/pages/a.html yields /files/pages/a.html, with forward
                    // slashes on every platform.
                    val relativePath = htmlFile.relativeTo(filesDir.canonicalFile)
                    val convertedPath = relativePath.invariantSeparatorsPath
                    baseUri = URI("https", localHost, "/files/${convertedPath}", null)
                }
            }
            else -> error("Only HTTPS, assets and app files HTML are supported")
        }
    }

    /**
     * For a remote policy, only scheme, host and port are compared; the path is not checked.
     */
    fun matches(uri:URI):Boolean{
        return uri.scheme == "https" && uri.userInfo == null  && uri.host == baseUri.host &&
                getEffectivePort(uri) == getEffectivePort(baseUri) &&
                (!isPolicyLocal || getAssetPath(uri) != null || resolveFile(uri) != null)
    }

    fun getAssetPath(uri:URI):String?{
        val assetPrefix = assetsPath ?: return null
        if(uri.host != localHost || !uri.path.orEmpty().startsWith("/assets/")){
            return null
        }
        val path = uri.path.substringAfter("/assets/")
        return if(isSafeRelativePath(path) && path.hasWebExtension() &&
            (assetPrefix.isEmpty() || path.startsWith("$assetPrefix/")))
            path
        else
            null
    }

    fun resolveFile(uri:URI):File?{
        val fileRoot = fileRoot ?: return null
        if (uri.host != localHost || !uri.path.orEmpty().startsWith("/files/")) return null
        val path = uri.path.substringAfter("/files/")
        if (!isSafeRelativePath(path) || !path.hasWebExtension()) return null
        // The URL path is relative to filesDir, matching how baseUri was built. The file must also
        // lie under the page's own directory.
        val file = File(filesDir, path).canonicalFile
        return if (file.isWithin(fileRoot) && file.isWithin(filesDir.canonicalFile)) file else null
    }

    val isPolicyLocal:Boolean get() = baseUri.host == localHost

    companion object {
        const val localHost = "policy-local.invalid"
        private fun isHtmlFile(path: String): Boolean =
            path.endsWith(".html", true) || path.endsWith(".htm", true)
        private fun getEffectivePort(uri: URI): Int = if (uri.port == -1) 443 else uri.port
        /**
         * For example, "a/../b.css" fails, while "a//b.css" passes because its empty segment is
         * allowed.
         */
        private fun isSafeRelativePath(path: String): Boolean {
            return path.isNotEmpty() && !path.startsWith('/') && !path.contains('\\') &&
                    !path.contains('%') && path.split('/').none { it == ".." || it == "." }
        }
        /**
         * A name without a dot yields "" and is rejected.
         */
        private fun String.hasWebExtension() =
            substringAfterLast('.', "").lowercase() in setOf(
                "html", "htm", "css",
                "png", "jpg", "jpeg", "gif", "webp", "svg", "ico",
                "woff", "woff2", "ttf", "otf")
        /**
         * The appended separator means a root never counts as within itself.
         */
        private fun File.isWithin(root: File) = path.startsWith(root.path + File.separator)
    }
}
