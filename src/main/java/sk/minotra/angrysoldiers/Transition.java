/*
 * A global fade shared through static fields. State 0 is idle, 1 fades in with timer rising from 0
 * to duration, and 2 fades out with timer falling to 0. Only the end of a fade-out calls the
 * listener, and each new fade replaces the stored listener.
 */
package sk.minotra.angrysoldiers;

public final class Transition
{
  public static int state;
  public static int timer;
  public static int duration;
  private static Listener listener = null;

  public static void startFadeIn(Listener target)
  {
    state = 1;
    timer = 0;
    duration = 40;

    listener = target;
  }

  public static void startFadeOut(Listener target)
  {
    state = 2;
    timer = 40;
    duration = 40;

    listener = target;
  }

  // moves the timer by 4 per call; a finished fade-out notifies the listener
  public static void update()
  {
    if (state == 0) {
      return;
    }
    if (state == 1) {
      // With duration 40, a fade-in ends after ten updates and calls no listener.
      timer += 4;if (timer >= duration)
    {
      state = 0;
      timer = 0;
    }

    } else {
      timer -= 4; if (timer <= 0)
    {
      state = 0;
      timer = 0;
      listener.onTransitionFinished();
    }
    }
  }
}
