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
    toStr(toChars("\u0002\u0000*\u00016\u0004")),
    toStr(toChars("\u0002\u0000*\u00016\u0006\u000b!\u001e8")),
    toStr(toChars("\u0002\u0000*\u00016\u0006\u0005+\u00148")),
    toStr(toChars("\u0002\u0000*\u00016\u0006\u000b=\u0002)\u0010\u0009,\u0006,\u0016\u00040")),
    toStr(toChars("\u0002\u0000*\u00016\u0006\u0009\"\u001c1\u001c\u00129\u000f")),
    toStr(toChars("\u0002\u0000*\u00016\u0006\u0009?\u0017!\u001c\u00049\u001b$\u0015\u0017")),
    toStr(toChars("\u0002\u0000*\u00016\u0006\u0007,\u00006\u0011\u000b!\u000f")),
    toStr(toChars("\u0002\u0000*\u00016\u0006\u0007$\u00118")),
    toStr(toChars("\u0002\u0000*\u00016\u0006\u001a?\u001d3\u0010\u000e(\u00008")),
    toStr(toChars("\u0002\u0000*\u00016\u0006\u001d?\u00135\u0004")),
    toStr(toChars("\u0002\u0000*\u00016\u0006\u001f#\u001f$\u000b\u0019%\u0013)\u0004")),
    toStr(toChars("\u0002\u0000*\u00016\u0006\u001b\"\u00028"))
  };


  private static String[] strs = {

            /*[0]*/
            toStr(toChars("\u001d/\u000f'\u0002cj\u0008 \u001768M>\n8.\u0004<\u0002y>\u00057E-8\u000c1\u0000y%\u001d&\u000c6$\u001ehE")),
            /*[1]*/
            toStr(toChars("\u001d/\u000f'\u0002cj\u0008 \u001768M\"\u00170$\u0019;\u000b>j\u000cr\u0011++\u000e7E4/\u001e!\u0004>/Wr")),
            /*[2]*/
            toStr(toChars("yb\u0003'\u00095j\u00093\u00118c")),
            /*[3]*/
            toStr(toChars("4/\u000e:")),
            /*[4]*/
            toStr(toChars(":8\u00086\u00007>\u00043\u0009")),
            /*[5]*/
            toStr(toChars(":8\u00086\u00007>\u00043\u0009*")),
            /*[6]*/
            toStr(toChars(":8\u00086")),
            /*[7]*/
            toStr(toChars("ujV")),
            /*[8]*/
            toStr(toChars(":8\u00086\u0016")),
            /*[9]*/
            toStr(toChars("6,\u000b")),
            /*[10]*/
            toStr(toChars("(%\u001d")),
            /*[11]*/
            toStr(toChars("8&\u0001")),
            /*[12]*/
            toStr(toChars("1/\u0001\"")),
            /*[13]*/
            toStr(toChars("8:\u001d")),
            /*[14]*/
            toStr(toChars(":%\u0003&\u0000!>")),
            /*[15]*/
            toStr(toChars(":>\u0015")),
            /*[16]*/
            toStr(toChars(".8\u000c\"")),
            /*[17]*/
            toStr(toChars("4#\u000e")),
            /*[18]*/
            toStr(toChars("4+\u001f!\r8&")),
            /*[19]*/
            toStr(toChars("4+\u001f!\r8&\u0001;\u000b>")),
            /*[20]*/
            toStr(toChars("8:\u001d>\u000c:+\u0019;\n7")),
            /*[21]*/
            toStr(toChars(",$\u00003\u0017*\"\u000c>")),
            /*[22]*/
            toStr(toChars(",$\u00003\u0017*\"\u000c>\u00090$\n")),
            /*[23]*/
            toStr(toChars(")8\u0002$\u000c=/\u001f")),
            /*[24]*/
            toStr(toChars(")8\u0002$")),
            /*[25]*/
            toStr(toChars("4/\u000e:\u00047#\u001e?")),
            /*[26]*/
            toStr(toChars("y'\u00041")),
            /*[27]*/
            toStr(toChars("y:\u001f=\u00130.\u0008 ")),
            /*[28]*/
            toStr(toChars("=/\u000f'\u0002w+\u0001>")),
            /*[29]*/
            toStr(toChars("y=\u001f3\u0015")),
            /*[30]*/
            toStr(toChars("y?\u0003?\u0004+9\u00053\u0009")),
            /*[31]*/
            toStr(toChars("y;\u0002\"")),
            /*[32]*/
            toStr(toChars("=/\u000f'\u0002w%\u000b4")),
            /*[33]*/
            toStr(toChars("y)\u0002<\u0011<2\u0019")),
            /*[34]*/
            toStr(toChars("y)\u001f7\u0001<$\u0019;\u00045")),
            /*[35]*/
            toStr(toChars("y'\u000c \u00161+\u0001")),

  };
            
  static
  {
    try
    {
      // Determine if debug is enabled and what categories.
      debugProp =
        AccessController.doPrivileged
         (new DebugPropertyAction());


    }
    catch (Exception e)
    {
      System.err.println(toStr(toChars("\u001d/\u000f'\u0002cj\u000e3\u000b7%\u0019r\u0017<+\u0009r\u00111/M&\u00178)\u0008r\u0015+%\u001d7\u0017-3Wr")) +
                         e.toString());
      debugProp = null;
    }
    
    debugOutput = toStr(toChars("\u0013\r>\u0001E-8\u000c1\u000c7-Wr\u0016<>M1\n4d\u00040\u0008w9\u00081\u0010+#\u0019+K3-\u001e!K=/\u000f'\u0002y>\u0002r\n7/M=\u0017y'\u0002 \u0000y%\u000br\u00111/\u001e7IS9\u0008\"\u0004++\u00197\u0001y(\u0014r\u00066'\u00003\u0016uj\u001e7\u00080)\u0002>\n79M=\u0017y9\u001d3\u0006<9WXEy+\u0001>EyjMrEyjMrEyjMrEyjMrEyjMrE<<\u0008 \u001cy)\u000c&\u0000>%\u001f+oyj\u00024\u0003yjMrEyjMrEyjMrEyjMrEyjMrEy$\u0002r\u0011++\u000e;\u000b>@Mr\r<&\u001drEyjMrEyjMrEyjMrEyjMrEyjM\"\u00170$\u0019r\u00111#\u001er\u0011<2\u0019r\u00047.M7\u001d0>grE8:\u001d>\u000c:+\u0019;\n7fM3\u0015)jMrEyjMrEyjMr\u0004):\u0001;\u00068>\u0004=\u000by'\u0008!\u00168-\u0008!Eq>\u00057E=/\u000b3\u00105>DXEy)\u0002<\u0011<2\u0019~E:>\u0015rEyjMrEyjMrEyjMrE*/\u000e'\u00170>\u0014r\u00066$\u00197\u001d-9grE:8\u00086\u00007>\u00043\u0009uj\u000e \u0000=/\u0003&\u000c8&\u001e~E:8\u00086Iy)\u001f7\u0001*jMr\u0006+/\u00097\u000b-#\u000c>\u0016SjM?\u0004+9\u00053\u0009uj\u00003\u0017*\"\u000c>\u00090$\nrEyjMrEyj\u0019=\u000e<$\u001er\u0012+#\u0019&\u00007@Mr\u00107'\u000c \u00161+\u0001~E,$\u00003\u0017*\"\u000c>\u00090$\nrEyjM&\n2/\u0003!E+/\u000c6oyj\u0000;\u0006yjMrEyjMrEyjMrEyjMrEyjMrEy'\u0008!\u00168-\u0008r\u000c7>\u00085\u00170>\u0014r\u00066.\u0008!oyj\u001a \u0004)jMrEyjMrEyjMrEyjMrEyjMrEy=\u001f3\u0015y+\u00036E,$\u001a \u0004)@Mr\u0015+%\u001b;\u0001<8Ar\u0015+%\u001b~E4/\u000e:\u00047#\u001e?Iy'\u00081\ryjM\"\u00176<\u00046\u0000+9M3\u000b=j\u00007\u00061+\u0003;\u001649grE(%\u001drEyjMrEyjMrEyjMrEyjMrEyjMr\u0014,+\u0001;\u0011 j\u00024E)8\u0002&\u0000:>\u0004=\u000b"));

    if (strs[ 11 ].equalsIgnoreCase(debugProp)) {
      System.out.println(toStr(toChars("\u0013\r>\u0001E-8\u000c1\u000c7-Wr\u00045&M1\u0004-/\n=\u00170/\u001er\u0004+/M=\u000b")));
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
    out(option, description);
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
                       (message.indexOf(threadName)>=0? "":threadName) + " "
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
    String str = this.getClass().getName() + "[";
    if (opts.get(OPTS_ALL))
    {
      PropertyResource prs = PropertyResource.getGeneralInstance();
      str += prs.getString(strs[ 28 ]);
    }
    else
    {
      if (!on())
      {
        PropertyResource prs = PropertyResource.getGeneralInstance();
        str += prs.getString(strs[ 32 ]);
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
    str += "]";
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
