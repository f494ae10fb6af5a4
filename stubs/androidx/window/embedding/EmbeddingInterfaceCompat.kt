// Stand-in for androidx.window's internal EmbeddingInterfaceCompat: the callback that receives split info.
package androidx.window.embedding

interface EmbeddingInterfaceCompat {
    interface EmbeddingCallbackInterface {
        fun onSplitInfoChanged(splitInfo: List<*>)
    }
}
