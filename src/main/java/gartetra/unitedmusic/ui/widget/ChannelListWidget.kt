/*
 * Mirrors a ChannelAdapter's items as a row of views inside channelList, creating and binding
 * holders itself rather than letting a RecyclerView lay them out. The observer turns insert,
 * remove and change notifications into edits of holders and queues holders in viewsToAdd or
 * viewsToRemove. updateViews then shrinks the removed views to zero scale, detaches them, and
 * grows the queued ones in. Insertions wait for a removal animation started in the same call.
 * Nothing is built when the adapter is set; views appear only through insert notifications.
 */
package gartetra.unitedmusic.ui.widget

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.util.SparseArray
import android.widget.FrameLayout

import androidx.recyclerview.widget.RecyclerView

import kotlinx.android.synthetic.main.view_channel_list.view.*

import gartetra.unitedmusic.R
import gartetra.unitedmusic.ext.inflate
import gartetra.unitedmusic.ui.adapter.ChannelAdapter

class ChannelListWidget : FrameLayout {

  /**
   * Maps adapter position to its holder; the shifting loops assume the keys run contiguously from
   * 0 to size()-1.
   */
  private lateinit var holders: SparseArray<ChannelAdapter.ChannelHolder>
  private lateinit var viewsToAdd: MutableList<ChannelAdapter.ChannelHolder>
  private lateinit var viewsToRemove: MutableList<ChannelAdapter.ChannelHolder>
  private var removingViews = false

  private val observer = object : RecyclerView.AdapterDataObserver() {

    override fun onItemRangeChanged(positionStart: Int, itemCount: Int) {
      for (position in positionStart until positionStart + itemCount) {
        // Positions with no holder are skipped, including new ones still waiting in viewsToAdd,
        // since those enter holders only in addViews().
        if (position >= 0 && holders.get(position) != null) {
          synchronized(holders) {
            adapter?.bindViewHolder(holders.get(position), position)
          }
        }
      }
    }

    override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
      Log.d(TAG, "onItemRangeRemoved")
      removeView(positionStart, itemCount)
      updateViews()
    }

    override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
      Log.d(TAG, "onItemRangeInserted")
      addViews(positionStart, itemCount)
      updateViews()
    }
  }

  var adapter: ChannelAdapter? = null
    set(value) {
      field = value
      // Each adapter assigned here gets the observer; existing items are not turned into views.
      value?.registerAdapterDataObserver(observer)
    }

  constructor(context: Context) : super(context)

  constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

  constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

  init {
    inflate(R.layout.view_channel_list, true)
    // In the editor preview the inflated children are left in place, so the layout shows its
    // sample content.
    if (!isInEditMode) channelList.removeAllViews()
  }


  @Synchronized
  private fun updateViews() {


    Log.d(TAG, "updateViews add ${viewsToAdd.size} remove ${viewsToRemove.size} holders ${holders.size()}")

    synchronized(holders) {


      var set: AnimatorSet? = null

      if (viewsToRemove.isNotEmpty()) {

        set = AnimatorSet()
        val list = mutableListOf<Animator>()
        viewsToRemove.forEach { holder ->
          val view = holder.itemView
          view.clearAnimation()
          val scaleXanimation = ObjectAnimator.ofFloat(view, "scaleX", 1.0f, 0.0f)
          scaleXanimation.start()
          list.add(scaleXanimation)

          val scaleYanimation = ObjectAnimator.ofFloat(view, "scaleY", 1.0f, 0.0f)
          scaleYanimation.start()
          list.add(scaleYanimation)
        }
        set.duration = 250
        set.addListener(object : AnimatorListenerAdapter() {
          // Views are detached only when the shrink ends, so they stay on screen while scaling
          // down.
          override fun onAnimationEnd(animation: Animator?) {
            removingViews = false
            synchronized(holders) {
              viewsToRemove.forEach { holder: ChannelAdapter.ChannelHolder ->
                channelList.removeView(holder.itemView)
              }
            }
            viewsToRemove.clear()
          }
        })
        set.playTogether(list)
        set.start()
        removingViews = true
      }
      if (viewsToAdd.isNotEmpty()) {
        Log.d(TAG, "AnimationHasEnded $removingViews")

        // Wait for the removal animation to finish before adding the new views
        if (removingViews && set != null) {
          // set is non-null only if this call started a removal; this listener is added after the
          // detaching one, so old views leave before new ones are inserted.
          set.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator?) {
              addViews()
            }
          })
        } else {
          addViews()
        }
      }
    }
  }


  /**
   * Centres the item: left 400, right 600 and width 300 give 400 - 150 + 100 = 350. The delay runs
   * through the view's message queue.
   */
  fun scrollToPosition(pos: Int, delay: Long = 125) {
    postDelayed({
      // Scroll so that the item is centered in the widget
      val scrollX = holders.get(pos)?.itemView?.let {
        (it.left - width / 2.0f + (it.right - it.left) / 2.0f).toInt()
      }
      // If no holder exists at pos, the scroll goes back to 0.
      horizontalScroll.smoothScrollTo(scrollX ?: 0, 0)
    }, delay)
  }

  private fun addViews() {
    synchronized(holders) {
      viewsToAdd.forEachIndexed { index, holder: ChannelAdapter.ChannelHolder ->

        channelList.addView(holder.itemView, holder.layoutPosition)
        holder.itemView.scaleX = 0.0f
        holder.itemView.scaleY = 0.0f
        holder.itemView
            .animate()
            .scaleY(1.0f)
            .scaleX(1.0f)
            .setDuration(250)
            .setStartDelay(index * 25L)
            .start()
        // holders is keyed by the position the holder was bound at.
        holders.put(holder.layoutPosition, holder)
      }
      viewsToAdd.clear()
    }
  }

  @Synchronized
  private fun addViews(positionStart: Int, itemCount: Int) {
    synchronized(holders) {
      // The holders from positionStart on move up to make room.
      for (i in holders.size() - 1 downTo positionStart) {
        holders.put(i + itemCount, holders.get(i))
        holders.remove(i)
      }
      for (i in positionStart until positionStart + itemCount) {
        adapter?.let {
          val holder = it.onCreateViewHolder(channelList, it.getItemViewType(i))
          it.bindViewHolder(holder, i)
          viewsToAdd.add(holder)
        }
      }
    }
  }

  @Synchronized
  private fun removeView(positionStart: Int, itemCount: Int) {
    synchronized(holders) {
      val count = holders.size()
      for (i in positionStart until positionStart + itemCount) {
        holders.get(i)?.let { viewsToRemove.add(it) }
      }
      // The holders after the removed ones move down to close the gap.
      for (i in positionStart + itemCount until count) holders.put(i - itemCount, holders.get(i))
      // With 5 holders, removing 2 at 1 copies 3 to 1 and 4 to 2, then drops keys 3 and 4; maxOf
      // keeps keys below positionStart when the removed range reaches the end.
      for (i in maxOf(count - itemCount, positionStart) until count) holders.remove(i)
    }
  }

  companion object {
    const val TAG = "RadioFragment"
  }

  /**
   * Runs after the first init and the observer's initializer, so the lists exist before any
   * notification can arrive.
   */
  init {
    holders = SparseArray()
    viewsToAdd = mutableListOf()
    viewsToRemove = mutableListOf()
  }
}
