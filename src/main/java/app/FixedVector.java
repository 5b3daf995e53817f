package app;

/**
 * 2D vector with fixed-point (x4096) components.
 * Carries the sin/cos tables + arc index, plus the low-level
 * vector helpers (rotate, length, normalize, add, isqrt).
 */
class FixedVector
{

  int re;
  int im;
  /** quarter-period (0..90 deg) sine table, fixed-point x4096 */
  static short[] sinTable={0, 71, 142, 214, 285, 356, 428, 499, 570, 640, 711, 781, 851, 921, 990, 1060, 1129, 1197, 1265, 1333, 1400, 1467, 1534, 1600, 1665, 1731, 1795, 1859, 1922, 1985, 2047, 2109, 2170, 2230, 2290, 2349, 2407, 2465, 2521, 2577, 2632, 2687, 2740, 2793, 2845, 2896, 2946, 2995, 3043, 3091, 3137, 3183, 3227, 3271, 3313, 3355, 3395, 3435, 3473, 3510, 3547, 3582, 3616, 3649, 3681, 3712, 3741, 3770, 3797, 3823, 3848, 3872, 3895, 3917, 3937, 3956, 3974, 3991, 4006, 4020, 4033, 4045, 4056, 4065, 4073, 4080, 4086, 4090, 4093, 4095, 4096};
  /** full-circle sine table (built once from sinTable) */
  static short[] fullSinTable;
  /** sine value => degree lookup */
  static short[] arcIndex=null;
  /**
   * Runs at class load. sinTable is declared above, so it is already filled when fullSinTable is
   * built from it.
   */
  static boolean tablesReady=initTables();

  static boolean initTables()
  {
    fullSinTable=new short[360];
    for(int i=0;i<90;i++)
    {
      fullSinTable[i]=sinTable[i];
      // Mirrors the quarter. Index 90-i needs sinTable's 91st entry, e.g.
      // fullSinTable[90]=sinTable[90]=4096.
      fullSinTable[90+i]=sinTable[90-i];
      fullSinTable[180+i]=(short)-sinTable[i];
      fullSinTable[270+i]=(short)-sinTable[90-i];
    }
    return true;
  }

  /**
   * builds the arc index table on demand (~8KB).
   */
  static void buildArcIndex()
  {
    if(arcIndex!=null)
      return;
    arcIndex=new short[4097];
    int a=0;
    for(int sinVal=0;sinVal<=4096;sinVal++)
    {
      // Moves at most one step per value, so arcIndex[v] is the largest degree whose sine is <= v,
      // e.g. arcIndex[141]=1. a reaches 90 only at the last value, 4096.
      if(sinVal>=sinTable[a+1])
        a++;
      arcIndex[sinVal]=(short)a;
    }
  }

  static void clearArcIndex()
  {
    arcIndex=null;
  }

  static int sin(int deg)
  {
    // deg must be 0..359.
    return fullSinTable[deg];
  }
  static int cos(int deg)
  {
    // Maps deg 91..359 to index 450-deg, e.g. cos(180) reads index 270 = -4096.
    if(deg>90)
      deg=deg-360;
    return fullSinTable[90-deg];
  }

  /** 0..359 */
  static int normalizeAngle(int deg)
  {
    // Corrects only one period, so input must lie in -360..719.
    if(deg<0)
      return deg+360;
    if(deg>=360)
      return deg-360;
    return deg;
  }

  /** integer sqrt, newton */
  public static int isqrt(int n)
  {
    if(n<0)
      return 0;
    if(n==0)
      return 0;
    // initial guess: n itself
    int guess=n;
    int next;
    while(true)
    {
      // Newton step. It stops once the guess no longer decreases, giving floor(sqrt(n)), e.g. 10
      // -> 5 -> 3 -> 3.
      next=(guess+n/guess)>>1;
      if(next>=guess)
        return guess;
      guess=next;
    }
  }

  public FixedVector()
  {
    re=0;
    im=0;
  }
  public FixedVector(int reV,int imV)
  {
    re=reV;
    im=imV;
  }
  public void set(int reV,int imV)
  {
    re=reV;
    im=imV;
  }
  public void copyFrom(FixedVector other)
  {
    re=other.re;
    im=other.im;
  }
  public void shiftRight(int bits)
  {
    if(bits==0)
      return;
    re>>=bits;
    im>>=bits;
  }

  // ----- rotations (these mutate this) -----

  /** rotate by degrees, snaps to 0..359 first */
  public void rotate(int angle)
  {
    angle=normalizeAngle(angle);
    // re is saved because it is overwritten before im is computed. >>12 drops the x4096 scale of
    // cos and sin. Components must stay under 2^18 in magnitude so the products fit in an int.
    int r=re;
    int cos=cos(angle);
    int sin=sin(angle);
    re=(r*cos-sin*im)>>12;
    im=(r*sin+cos*im)>>12;
  }

  /** rotate without normalizing angle */
  public void rotateRaw(int angle)
  {
    int r=re;
    // angle must already be 0..359.
    int cos=cos(angle);
    int sin=sin(angle);
    re=(r*cos-sin*im)>>12;
    im=(r*sin+cos*im)>>12;
  }

  /** rotate by a precomputed cos/sin pair (fixed-point x4096) */
  public void rotateWithCosSin(int cos,int sin)
  {
    int r=re;
    re=(r*cos-sin*im)>>12;
    im=(r*sin+cos*im)>>12;
  }

  public static int hypot(int x,int y)
  {
    // Fits in an int only while |x| and |y| are at most 32767.
    return isqrt(x*x+y*y);
  }

  public int length()
  {
    return isqrt(re*re+im*im);
  }

  /** normalize into `out`; leaves it untouched for a zero vector */
  public void normalizeInto(FixedVector out)
  {
    int len=length();
    if(len>0)
    {
      // The result length is about 4096. The shift needs |re| and |im| under 2^19.
      out.re=(re<<12)/len;
      out.im=(im<<12)/len;
    }
  }

  /** out = this + other, no allocations */
  public void add(FixedVector out,FixedVector other)
  {
    out.re=re+other.re;
    out.im=im+other.im;
  }
}
