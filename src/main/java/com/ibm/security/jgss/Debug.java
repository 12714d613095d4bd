package com.ibm.security.jgss;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.i18n.PropertyResource;

import java.security.AccessController;
import java.util.StringTokenizer;

public class Debug
{
  // These types are used to indicate different areas for tracing so
  // they can be enabled independently.
  public final static int OPTS_ALL = 1;
  public final static int OPTS_OFF = 2;
  public final static int OPTS_CAT_APPLICATION = 3;
  public final static int OPTS_CAT_CONTEXT = 4;
  public final static int OPTS_CAT_CREDENTIAL = 5;
  public final static int OPTS_CAT_MARSHAL = 6;
  public final static int OPTS_CAT_MIC = 7;
  public final static int OPTS_CAT_PROVIDER = 8;
  public final static int OPTS_CAT_WRAP = 9;
  public final static int OPTS_CAT_UNMARSHAL = 10;
  public final static int OPTS_CAT_QOP = 11;

  private final int bitCount = 12;
  private java.util.BitSet opts = new java.util.BitSet(bitCount);

  private HexDumpEncoder hexEncoder = new HexDumpEncoder();

  private static String debugProp;
  private static String debugOutput;

  private static final String prefixes[] = {
    toStr(toChars("")),
    toStr(toChars("")),
    toStr(toChars("")),
    toStr(toChars("")),
    toStr(toChars("")),
    toStr(toChars("")),
    toStr(toChars("")),
    toStr(toChars("")),
    toStr(toChars("")),
    toStr(toChars("")),
    toStr(toChars("")),
    toStr(toChars(""))
  };


  private static String[] strs = {

            /*[0]*/
            toStr(toChars("")),
            /*[1]*/
            toStr(toChars("")),
            /*[2]*/
            toStr(toChars("")),
            /*[3]*/
            toStr(toChars("")),
            /*[4]*/
            toStr(toChars("")),
            /*[5]*/
            toStr(toChars("")),
            /*[6]*/
            toStr(toChars("")),
            /*[7]*/
            toStr(toChars("")),
            /*[8]*/
            toStr(toChars("")),
            /*[9]*/
            toStr(toChars("")),
            /*[10]*/
            toStr(toChars("")),
            /*[11]*/
            toStr(toChars("")),
            /*[12]*/
            toStr(toChars("")),
            /*[13]*/
            toStr(toChars("")),
            /*[14]*/
            toStr(toChars("")),
            /*[15]*/
            toStr(toChars("")),
            /*[16]*/
            toStr(toChars("")),
            /*[17]*/
            toStr(toChars("")),
            /*[18]*/
            toStr(toChars("")),
            /*[19]*/
            toStr(toChars("")),
            /*[20]*/
            toStr(toChars("")),
            /*[21]*/
            toStr(toChars("")),
            /*[22]*/
            toStr(toChars("")),
            /*[23]*/
            toStr(toChars("")),
            /*[24]*/
            toStr(toChars("")),
            /*[25]*/
            toStr(toChars("")),
            /*[26]*/
            toStr(toChars("")),
            /*[27]*/
            toStr(toChars("")),
            /*[28]*/
            toStr(toChars("")),
            /*[29]*/
            toStr(toChars("")),
            /*[30]*/
            toStr(toChars("")),
            /*[31]*/
            toStr(toChars("")),
            /*[32]*/
            toStr(toChars("")),
            /*[33]*/
            toStr(toChars("")),
            /*[34]*/
            toStr(toChars("")),
            /*[35]*/
            toStr(toChars("")),

  };
            
  static
  {
    try
    {
      // Determine if debug is enabled and what categories.
      debugProp =
        (String)AccessController.doPrivileged
         (new b());


    }
    catch (Exception e)
    {
      System.err.println(toStr(toChars("")) +
                         e.toString());
      debugProp = null;
    }
    
    debugOutput = toStr(toChars(""));

    if (strs[ 11 ].equalsIgnoreCase(debugProp)) {
      System.out.println(toStr(toChars("")));
    }
  }

  /**
   * Constructor
   *
   * Uses the given set of debug areas to trace, or loads the
   * options from the debug property if none is given.
   */
  public Debug(java.util.BitSet initial)
  {
    try
    {
      if (initial != null)
        opts = initial;
      else
        loadOptions();
    }
    catch (Exception e)
    {
      System.out.println(strs[ 0 ] + e.toString());
      new java.util.BitSet(bitCount);
    }
  }// end Debug constructor
  
  
  /**
   * Constructor
   *
   * Loads the debug areas to trace from the debug property.
   */
  public Debug()
  {
    try
    {
      loadOptions();
    }
    catch (Exception e)
    {
      System.out.println(strs[ 0 ] + e.toString());
      opts = new java.util.BitSet(bitCount);
    }
  }


  /**
   * Prints data with hex dump.
   */
  void log(int option, byte[] data, String description)
  {
    out(option, data);
  }

  public void out(int option, byte[] data)
  {
    String threadName = Thread.currentThread().getName();

    // OPTS_ALL and OPTS_OFF are not categories to print under
    if (option == OPTS_ALL || option == OPTS_OFF)
      return;

   try
   {
    if (!on(option))
      return;
    
    
    if (data != null)
    {
      String hexString = hexEncoder.encodeBuffer(data);
      System.out.println(prefixes[ option ] + " " +
                       threadName + " " + hexString);
      System.out.flush();
    }
    else
    {
      System.out.println(prefixes[ option ] + strs[2]);
      System.out.flush();
    }
    
   }
   catch (Throwable ex)
   {
     opts = new java.util.BitSet(bitCount);
   }
  }
  
  public void out(int option, String message)
  {
    String threadName = Thread.currentThread().getName();

    // OPTS_ALL and OPTS_OFF are not categories to print under
    if (option == OPTS_ALL || option == OPTS_OFF)
      return;

   try
   {
    if (!on(option))
      return;

    System.out.println(prefixes[ option ] + " " +
                       (message.indexOf(threadName)>0? "":threadName) + " "
                        + message);
    System.out.flush();
   }
   catch (Exception e)
   {
     System.out.println
       (strs[ 1 ] +
        e.toString());
     opts = new java.util.BitSet(bitCount);
   }
  }


  public boolean on()
  {
    return (opts.get(OPTS_ALL) ||
            opts.get(OPTS_CAT_APPLICATION) ||
            opts.get(OPTS_CAT_CONTEXT) ||
            opts.get(OPTS_CAT_CREDENTIAL) ||
            opts.get(OPTS_CAT_MARSHAL) ||
            opts.get(OPTS_CAT_MIC) ||
            opts.get(OPTS_CAT_PROVIDER) ||
            opts.get(OPTS_CAT_WRAP) ||
            opts.get(OPTS_CAT_UNMARSHAL) ||
            opts.get(OPTS_CAT_QOP));
  }


  public boolean on(int option)
  {
    return (opts.get(option) ||
            opts.get(OPTS_ALL));
  }


  public void set(int option)
  {
    if (option == OPTS_OFF)
      opts = new java.util.BitSet(bitCount);
    else
      opts.set(option);
  }

  public void unset(int option)
  {

      if (option == OPTS_OFF)
      {
          return;
      }

      if (option == OPTS_ALL)
      {
          opts = new java.util.BitSet(bitCount);
      }
      else
      {
          opts.clear(option);
      }
  }



  /**
   *  Returns a textual description of the options that
   *  are currently set.
   */
  public String toString()
  {
    String str = this.getClass().getName() + "" +
                 "";
    if (opts.get(OPTS_ALL))
    {
      PropertyResource prs = PropertyResource.getGeneralInstance();
      str += prs.getString(strs[ 28 ]) + "";
    }
    else
    {
      if (!on())
      {
        PropertyResource prs = PropertyResource.getGeneralInstance();
        str += prs.getString(strs[ 32 ]) + "";
      }
      else
      {
        if (opts.get(OPTS_CAT_APPLICATION))
          str += strs[ 20 ];
        if (opts.get(OPTS_CAT_CONTEXT))
          str += strs[ 33 ];
        if (opts.get(OPTS_CAT_CREDENTIAL))
          str += strs[ 34 ];
        if (opts.get(OPTS_CAT_MARSHAL))
          str += strs[ 35 ];
        if (opts.get(OPTS_CAT_MIC))
          str += strs[ 26 ];
        if (opts.get(OPTS_CAT_PROVIDER))
          str += strs[ 27 ];
        if (opts.get(OPTS_CAT_WRAP))
          str += strs[ 29 ];
        if (opts.get(OPTS_CAT_UNMARSHAL))
          str += strs[ 30 ];
        if (opts.get(OPTS_CAT_QOP))
          str += strs[ 31 ];
      }
    }
    str += "";
    return str;
  }




  /**
   * Loads the categories of debug messages that the user wants to see.
   */
  private void loadOptions()
  {
    String optionStr = null;

    // If no debug property specified, turn on application messages only.
    if (debugProp == null)
    {
      opts.set(OPTS_CAT_APPLICATION);
      return;
    }

    StringTokenizer st = new StringTokenizer(debugProp, strs[ 7 ]);
    while (st.hasMoreTokens())
    {
      optionStr = st.nextToken();

      if (optionStr.equalsIgnoreCase(strs[ 9 ]))
      {
        opts = new java.util.BitSet(bitCount);
        return;
      }
      else if (optionStr.equalsIgnoreCase(strs[ 11 ]))
      {
        opts.set(OPTS_ALL);
        return;
      }
      else if (optionStr.equalsIgnoreCase(strs[ 13 ]) ||
               optionStr.equalsIgnoreCase(strs[ 20 ]))
      {
       
        opts.set(OPTS_CAT_APPLICATION);
        
      }
      else if (optionStr.equalsIgnoreCase(strs[ 14 ]) ||
               optionStr.equalsIgnoreCase(strs[ 15 ]))
      {
        opts.set(OPTS_CAT_CONTEXT);
        
      }
      else if (optionStr.equalsIgnoreCase(strs[ 16 ]))
      {
        opts.set(OPTS_CAT_WRAP);
        
      }
      else if (optionStr.equalsIgnoreCase(strs[ 17 ]))
      {
        opts.set(OPTS_CAT_MIC);
        
      }
      else if (optionStr.equalsIgnoreCase(strs[ 18 ]) ||
               optionStr.equalsIgnoreCase(strs[ 19 ]))
      {
        opts.set(OPTS_CAT_MARSHAL);
        
      }
      else if (optionStr.equalsIgnoreCase(strs[ 21 ]) ||
               optionStr.equalsIgnoreCase(strs[ 22 ]))
      {
        opts.set(OPTS_CAT_UNMARSHAL);
        
      }
      else if (optionStr.equalsIgnoreCase(strs[ 23 ]) ||
               optionStr.equalsIgnoreCase(strs[ 24 ]) ||
               optionStr.equalsIgnoreCase(strs[ 25 ]) ||
               optionStr.equalsIgnoreCase(strs[ 3 ]) )
      {
        opts.set(OPTS_CAT_PROVIDER);
        
      }
      else if (optionStr.equalsIgnoreCase(strs[ 4 ]) ||
               optionStr.equalsIgnoreCase(strs[ 5 ]) ||
               optionStr.equalsIgnoreCase(strs[ 6 ]) ||
               optionStr.equalsIgnoreCase(strs[ 8 ]) )
      {
        opts.set(OPTS_CAT_CREDENTIAL);
        
      }
      else if (optionStr.equalsIgnoreCase(strs[ 10 ]))
      {
        opts.set(OPTS_CAT_QOP);
        
      }
      else if (optionStr.equalsIgnoreCase(strs[ 12 ]))
      {
        System.out.println(debugOutput);
        System.out.flush();
        System.exit(1);
      }
    }// endwhile more tokens to parse

    if (opts.isEmpty())
    {
      opts.set(OPTS_CAT_APPLICATION);
    }
  }// end loadOptions


  private static char[] toChars(String s)
  {
    // Single-character strings carry one extra mask on their first character
    char[] chars = s.toCharArray();
    if (chars.length == 1)
      chars[0] = (char)(chars[0] ^ 'e');
    return chars;
  }

  private static String toStr(char[] c)
  {
    // Runtime deobfuscation of string
    char[] h = c;
    int len;
    int len0 = h.length;
    int num = 0;
    boolean b0 = h.length > 0;
    while (b0)
    {
      int i0 = h[num];
      switch (num % 5)
      {
        case 0:
          i0 ^= 'Y';
          break;
        case 1:
          i0 ^= 'J';
          break;
        case 2:
          i0 ^= 'm';
          break;
        case 3:
          i0 ^= 'R';
          break;
        default:
          i0 ^= 'e';
      }
      h[num] = (char)i0;
      num++;
      len = len0 - num;
      b0 = len > 0;
    }
    String s = new String(h).intern();
    return s;
  }
}
