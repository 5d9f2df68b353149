package gartetra.unitedmusic.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.view.animation.GridLayoutAnimationController

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * A RecyclerView that fills in grid animation parameters, so a GridLayoutAnimationController can
 * drive the layout animation under a GridLayoutManager.
 */
class GridRecyclerViewAnimated : RecyclerView {

  constructor(context: Context) : super(context)

  constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

  constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

  override fun attachLayoutAnimationParameters(child: View, params: ViewGroup.LayoutParams?, index: Int, count: Int) {

    if (adapter != null && layoutManager is GridLayoutManager) {

      var animationParams = params?.layoutAnimationParameters as GridLayoutAnimationController.AnimationParameters?

      // If there are no animation parameters, create new ones and assign them to
      // the LayoutParams
      if (animationParams == null) {
        animationParams = GridLayoutAnimationController.AnimationParameters()
        params?.layoutAnimationParameters = animationParams
      }
      // These are the global values and set for all views
      animationParams.count = count
      animationParams.index = index
      (layoutManager as GridLayoutManager).spanCount.let {
        animationParams.columnsCount = it
        // A partly filled last row counts. For example, 10 items over 3 spans give 4 rows.
        animationParams.rowsCount = (count + it - 1) / it
      }

      // These are the values we want to set for the individual animations
      val invertedIndex = count - 1 - index
      animationParams.column = (layoutManager as GridLayoutManager).spanCount - 1 - invertedIndex % (layoutManager as GridLayoutManager).spanCount
      animationParams.row = animationParams.rowsCount - 1 - invertedIndex / (layoutManager as GridLayoutManager).spanCount
    } else {
      // Other layout managers keep RecyclerView's default parameters.
      super.attachLayoutAnimationParameters(child, params, index, count)
    }
  }
}
