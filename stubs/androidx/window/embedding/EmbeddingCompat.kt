// Stand-in for androidx.window's internal EmbeddingCompat, which no code outside the library can call:
// forwardSplitInfo hands the split info that the window extensions reported to the embedding callback.
package androidx.window.embedding

class EmbeddingCompat {
    companion object {
        fun forwardSplitInfo(callback: EmbeddingInterfaceCompat.EmbeddingCallbackInterface, compat: EmbeddingCompat, splitInfo: List<*>) {
            callback.onSplitInfoChanged(splitInfo)
        }
    }
}
