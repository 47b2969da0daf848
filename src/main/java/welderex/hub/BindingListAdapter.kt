/*
 * A RecyclerView adapter base that inflates one fixed layout for every view type and lets
 * subclasses fill the binding through bindItemContent. It wires a root-view click to the optional
 * listener, reporting the holder's absolute position. addData and setData change the list from
 * items() only when it is a MutableList, and then notify the change.
 */
package welderex.hub

import android.content.Context
import androidx.annotation.IntRange
import androidx.annotation.LayoutRes
import androidx.databinding.ViewDataBinding
import androidx.recyclerview.widget.RecyclerView

abstract class BindingListAdapter<M, B : ViewDataBinding>(
    context: Context,
    private val layout: Int
) : BaseBindingAdapter<M, B>(context) {

    open var listener: AdapterCallbacks.OnItemViewClickListener? = null

    @LayoutRes
    override fun getItemLayoutRes(viewType: Int): Int {
        return layout
    }

    protected abstract fun bindItemContent(binding: B, data: M, holder: RecyclerView.ViewHolder)

    override fun bindItem(binding: B, item: M, holder: RecyclerView.ViewHolder) {
        bindItemContent(binding, item, holder)
        binding.root.setOnClickListener { v ->
            listener?.let {
                it.onItemViewClick(holder.absoluteAdapterPosition, v)
            }
        }
    }

    open fun addData(data: M) {
        (items() as? MutableList<M>)?.add(data)
        // The inserted position is the new size minus one, so a list that grows from 3 to 4 items
        // notifies position 3. A null items() gives position 0.
        notifyItemInserted((items()?.size ?: 1) - 1)
    }

    open fun setData(@IntRange(from = 0) index: Int, data: M) {
        (items() as? MutableList<M>)?.set(index, data)
        notifyItemChanged(index)
    }

    interface OnItemClickListener {
        fun onItemClick(position: Int)
    }
}
