/*
 * Base activity for screens with a left navigation drawer and a toolbar. Subclasses supply the
 * views through setDrawerConfiguration and handle menu taps through onDrawerItemSelected. onCreate
 * starts with the drawer open and locked open. The toolbar's navigation button pops the fragment
 * back stack when it has entries and opens the drawer otherwise. Back stack changes keep the home
 * button's accessibility description in step with that behaviour. Closing the drawer unlocks it,
 * and opening it locks it again.
 */
package org.braviria.nice.activity;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import org.braviria.nice.R;
import org.braviria.nice.application.NiceAirportApplication;
import org.braviria.nice.fragment.MenuFragment;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public abstract class AbstractDrawerMenuActivity extends AppCompatActivity implements FragmentManager.OnBackStackChangedListener
{
  private static final String TAG = "AbstractDrawerMenuAct";
  private static final String MENU_URI = "Menu";
  protected DrawerLayout _drawerLayout;
  protected RecyclerView _recyclerView;
  protected Toolbar _toolbar;
  protected TextView _titleView;

  @Override
  protected void attachBaseContext(
    final Context newBase)
  {
    // Wrapping the base context lets Calligraphy apply its font handling to views inflated by this
    // activity.
    super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
  }

  @Override
  public void onCreate(
    Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // Must assign _drawerLayout and _toolbar here, because the next lines dereference them; a null
    // field throws. _recyclerView is needed too if DrawerItemClickListener is used.
    setDrawerConfiguration();

    // enable ActionBar app icon to behave as action to toggle nav drawer
    ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(
      this,                  /* host Activity */
      _drawerLayout,         /* DrawerLayout object */
      _toolbar,           /* Toolbar holding the navigation button */
      R.string.drawer_open,  /* "open drawer" description for accessibility */
      R.string.drawer_close  /* "close drawer" description for accessibility */)
    {
      @Override
      public void onDrawerOpened(
        View drawerView)
      {
        super.onDrawerOpened(drawerView);
        // Forwards to the activity's overridable hooks after the toggle's own handling.
        AbstractDrawerMenuActivity.this.onDrawerOpened(drawerView);
      }

      @Override
      public void onDrawerClosed(
        View view)
      {
        super.onDrawerClosed(view);
        AbstractDrawerMenuActivity.this.onDrawerClosed(view);
      }
    };
    // Without this registration, the open and close hooks would never run.
    _drawerLayout.addDrawerListener(drawerToggle);

    _toolbar.setNavigationOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(
        View view)
      {
        // For example, with one fragment pushed, a tap pops it; at a count of zero, the tap opens
        // the drawer instead.
        boolean canGoBack = getSupportFragmentManager().getBackStackEntryCount() > 0;
        if (canGoBack)
        {
          getSupportFragmentManager().popBackStack();
        }
        else
        {
          _drawerLayout.openDrawer(Gravity.LEFT);
        }
      }
    });

    // Starts with the drawer shown and locked, so it cannot be swiped closed until onDrawerClosed
    // unlocks it.
    _drawerLayout.openDrawer(Gravity.LEFT);
    _drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN,
      Gravity.LEFT);

    // Must be found before setTitle below, which writes into this view; the layout therefore needs
    // an action_bar_title view.
    _titleView = (TextView) findViewById(R.id.action_bar_title);

    setTitle(getTitle());

    // Relies on an action bar existing by this point; otherwise the call is made on null and
    // throws.
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportFragmentManager().addOnBackStackChangedListener(this);

    // Sets the initial description, because onBackStackChanged only fires on later changes.
    checkDisplayHomeUpDescription();
    Log.d("APP", "Fin oncreate");
  }

  protected abstract void setDrawerConfiguration();

  /*
  The click listener for the items of the navigation drawer list
  */
  protected class DrawerItemClickListener implements View.OnClickListener
  {
    @Override
    public void onClick(
      View clickedView)
    {
      // Maps the tapped view to its adapter index; NO_POSITION is returned when the view has no
      // bound position, and such taps are ignored.
      int position = _recyclerView.getChildAdapterPosition(clickedView);
      if (position != RecyclerView.NO_POSITION)
      {
        selectItem(position);
      }
    }
  }

  public void checkDisplayHomeUpDescription()
  {
    boolean canGoBack = getSupportFragmentManager().getBackStackEntryCount() > 0;

    ActionBar actionBar = getSupportActionBar();
    if (canGoBack)
    {
      // Matches the navigation click behaviour: with entries on the back stack, the button means
      // back; otherwise it opens the drawer.
      actionBar.setHomeActionContentDescription(R.string.back);
    }
    else
    {
      actionBar.setHomeActionContentDescription(R.string.drawer_open);
    }
  }

  // ------------------------------------------------------------------------------------------------------------
  // OnBackStackChangedListener
  // ------------------------------------------------------------------------------------------------------------
  @Override
  public void onBackStackChanged()
  {
    checkDisplayHomeUpDescription();
  }

  @Override
  public void setTitle(
    CharSequence title)
  {
    super.setTitle(title);
    _titleView.setText(title);
  }

  /**
   * The drawer closes only when the subclass returns true; returning false leaves it open.
   */
  private void selectItem(
    int position)
  {
    // close the drawer once the item has been handled
    if (onDrawerItemSelected(position))
    {
      _drawerLayout.closeDrawer(Gravity.LEFT);
    }
  }

  public void closeMenu()
  {
    // The check avoids a close call when the drawer is already shut.
    if (_drawerLayout.isDrawerOpen(Gravity.LEFT))
    {
      _drawerLayout.closeDrawer(Gravity.LEFT);
    }
  }

  protected abstract boolean onDrawerItemSelected(
    int itemPosition);

  /**
   * Sends the "Menu" screen to the application's analytics and notifies the drawer's MenuFragment.
   * The casts require the application to be a NiceAirportApplication and the drawer_menu fragment
   * to be a MenuFragment.
   */
  protected void onDrawerOpened(
    View view)
  {
    // keeps the drawer locked open while the menu is shown
    _drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN,
      Gravity.LEFT);
    ((NiceAirportApplication) getApplication()).gaSendScreen(MENU_URI);
    ((MenuFragment) getSupportFragmentManager().findFragmentById(
      R.id.drawer_menu)).onOpenMenu();
  }

  /**
   * Unlocking lets the user swipe the drawer open again later; onDrawerOpened re-locks it.
   */
  protected void onDrawerClosed(
    View view)
  {
    // unlock the drawer after closing
    _drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
  }
}
