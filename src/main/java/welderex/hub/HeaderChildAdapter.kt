/*
 * Binds a two-level list on top of BaseRecyclerAdapter, where rows of view type 0 act as headers
 * and all other rows act as children. bindHeader and bindChild cast the generic binding to the
 * subclass's types and hand it to onBindHeader or onBindChild. Each then attaches a root click
 * listener that forwards to the one shared clickListener. findHeaderPosition and getItem let that
 * listener map a clicked position back to its header and item.
 */
package welderex.hub

import android.content.Context
import android.view.View
import androidx.databinding.ViewDataBinding
import androidx.recyclerview.widget.RecyclerView

/**
 * 父子类型的Adapter基类
 */
abstract class HeaderChildAdapter<M, BH : ViewDataBinding, BC : ViewDataBinding>(
    context: Context,
    private val layoutHeader: Int, private val layoutChild: Int
) : BaseRecyclerAdapter<M, BH, BC>(context) {
    protected abstract fun onBindChild(binding: BC, item: M, holder: RecyclerView.ViewHolder)

    protected abstract fun onBindHeader(binding: BH, item: M, holder: RecyclerView.ViewHolder)

    var clickListener: OnItemClickListener? = null

    companion object {
        private fun handleHeaderClick(
            adapter: HeaderChildAdapter<*, *, *>,
            holder: RecyclerView.ViewHolder,
            view: View
        ) {
            if (adapter.clickListener != null) {
                // The position is read when the click happens, not at bind time, so a row that has
                // shifted since binding reports where it is now. RecyclerView gives -1
                // (NO_POSITION) for a holder that is no longer attached.
                adapter.clickListener?.onItemClick(holder.absoluteAdapterPosition, view)
            }
        }

        private fun handleChildClick(
            adapter: HeaderChildAdapter<*, *, *>,
            holder: RecyclerView.ViewHolder,
            view: View
        ) {
            if (adapter.clickListener != null) {
                adapter.clickListener?.onItemClick(holder.absoluteAdapterPosition, view)
            }
        }
    }

    override fun bindChild(binding: ViewDataBinding, item: M, holder: RecyclerView.ViewHolder) {
        onBindChild(binding as BC, item, holder)

        binding.root.setOnClickListener { view: View ->
            handleChildClick(
                this,
                holder,
                view
            )
        }
    }

    override fun bindHeader(binding: ViewDataBinding, item: M, holder: RecyclerView.ViewHolder) {
        onBindHeader(binding as BH, item, holder)

        binding.root.setOnClickListener { view: View ->
            handleHeaderClick(
                this,
                holder,
                view
            )
        }
    }

    /**
     * Every header view type gets the same layout because viewType is ignored, as it is in
     * getChildLayout.
     */
    override fun getHeaderLayout(viewType: Int): Int {
        return this.layoutHeader
    }

    override fun getChildLayout(viewType: Int): Int {
        return this.layoutChild
    }

    /**
     * 返回父布局的postion
     *
     * @param pos 当前子布局的位置
     * @return 父布局的position
     */
    fun findHeaderPosition(pos: Int): Int {
        var position = pos
        if (getItemViewType(position) == 0) {
            return position
        }

        // Walks back until it finds a row of view type 0. With types [0,1,1,0,1], pos 4 gives 3
        // and pos 2 gives 0. If no such row is found, it returns 0.
        while ((-1) < position) {
            if (getItemViewType(position) == 0) {
                return position
            } else {
                --position
            }
        }

        return 0
    }

    fun getItem(pos: Int): M? {
        // Negative input, such as the -1 a detached holder reports, yields null instead of an
        // index error.
        if (pos < 0) {
            return null
        }

        return data?.get(pos)
    }

    interface OnItemClickListener {
        /**
         * item点击事件
         *
         * @param position 数据点击位置
         * @param view     点击的视图
         */
        fun onItemClick(position: Int, view: View)
    }
}
