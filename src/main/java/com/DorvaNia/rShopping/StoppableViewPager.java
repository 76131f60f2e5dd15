/*
 * A ViewPager whose swiping can be switched off through setSwipeEnabled. While it is disabled,
 * both touch handlers return false without reaching the base class, so the pager neither
 * intercepts nor consumes touches.
 */
package com.DorvaNia.rShopping;

import android.content.Context;
import androidx.viewpager.widget.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class StoppableViewPager extends ViewPager
{
   private boolean swipeEnabled = true;

   public StoppableViewPager( Context context )
   {
      super( context );
   }

   public StoppableViewPager( Context context, AttributeSet attrs )
   {
      super( context, attrs );
   }

   @Override
   public boolean onInterceptTouchEvent( MotionEvent event )
   {
      // An IllegalArgumentException thrown by the base handler is swallowed here, and the event is
      // reported as not handled; onTouchEvent does the same.
      try
      {
         return swipeEnabled ? super.onInterceptTouchEvent( event ) : false;
      }
      catch ( IllegalArgumentException iae )
      {
         return false;
      }
   }

   @Override
   public boolean onTouchEvent( MotionEvent event )
   {
      try
      {
         return swipeEnabled ? super.onTouchEvent( event ) : false;
      }
      catch ( IllegalArgumentException iae )
      {
         return false;
      }
   }

   void setSwipeEnabled( boolean value )
   {
      swipeEnabled = value;
   }
}
