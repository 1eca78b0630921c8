package com.nokia.mid.appl.snake3d;

// The game's texts live in a resource that is not decoded here;
// each id is shown as a placeholder naming it, "[id]".
public final class Texts
{
  public static String get(int id)
  {
    return "[" + id + "]";
  }

  // the placeholder followed by each argument, separated by a space
  public static String format(int id, String[] args)
  {
    String text = get(id);
    // An empty args array gives the bare placeholder; id 3 with {"a", "b"} gives "[3] a b".
    for (int i = 0; i < args.length; i++) {
      text = text + " " + args[i];
    }
    return text;
  }
}
