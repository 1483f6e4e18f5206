public class MakeInharmonicity {
	private boolean isCalc;
	// Inharmonicity types.
	private static final int KEY_BOARD = 88;
	private static final int CURVE = 0;
	private static final int STRHT = 1;
	private static final int LOGG = 2;
	private int ITYPE = CURVE;
	private int WOUND_WIRE = 28;
	private double GRADE_BASS = 0.06;
	/**
	 * exp(12*grade) = 2*sqrt(2), so inharmonicity rises about 2.83 times per twelve keys.
	 */
	private double GRADE_TREBLE = Math.log(2.0*Math.sqrt(2.0))/12.0;
	private double A49I = 0.55;
	// Inharmonicity of each key
	private double[] Inha;
	
	public void setBassGrade(double bass) {
		GRADE_BASS = bass;
	}
	public void setTrebleGrade(double treble) {
		GRADE_TREBLE = treble;
	}	
	public void setA49i(double a49i) {
		A49I = a49i;
	}
	public void setWoundWire(int wound){
		WOUND_WIRE = wound;
	}

	public void setIType(int type){
		if (type>=0 && type<3) {
			ITYPE = type;
		} else {
			System.out.println("*** Inha.type error.:"+type+" ***");
		}
	}
	/**
	 * Sets the parameters used to compute the inharmonicity of each note.
	 * 
	 * @param bass grade of the bass area
	 * @param treble grade of the treble area
	 * @param anote49 inharmonicity of note 49
	 * @param type inharmonicity type
	 */
	public void setInharmonicity(double bass, double treble,
			double anote49, int type)	{
	  GRADE_BASS   = bass;
	  GRADE_TREBLE = treble;
	  A49I         = anote49;
	  ITYPE        = type;
	}
	public double[] getInha() {
		// The treble runs first because the bass curve is scaled to end on the treble value at
		// index WOUND_WIRE-1.
		this.Inha = new double[KEY_BOARD];
		double last = makeTrebleInha();
		switch(ITYPE) {
		  case CURVE: 
		     makeBassInha(last);
		     break;
		  case STRHT: 
		     makeBassStraight(last);
		     break;
		  case LOGG: 
		     makeBassLog(last);
		     break;
		  // Any other type value uses the cosh curve.
		  default: makeBassInha(last);
		}
		this.isCalc = true;
		return Inha;
	}
	public double getInha(int num) {
		// Until getInha() has run since the last resetIsCalc, this prints an error and returns
		// 0.0.
		if (isCalc)	{ return this.Inha[num]; }
		else {
			System.out.println("*** getInha error.:"+num+" ***");
			return 0.0;
		}
	}
	public void resetIsCalc() {
		this.isCalc = false;
	}
	public boolean isCalc() {
		return this.isCalc;
	}
	public int getWoundWire(){
		return this.WOUND_WIRE;
	}
  /**
   * This is a method to find the Inharmonicity of each note of the treble piano.
   * [WOUND_WIRE-1, KEY_BOARD) is scaled so that Inha[48] equals A49I.
   * @return inharmonicity at index WOUND_WIRE-1
   */
   public double makeTrebleInha() {
	  // WOUND_WIRE must lie in 1..49, so the fill starts at a valid index and reaches index 48
	  // (key 49).
	  int num = WOUND_WIRE-1;
	  for (int i=num; i<KEY_BOARD; i++){
		  Inha[i] = Math.exp(i*GRADE_TREBLE);
	  }
	  // With default settings Inha[48] becomes 0.55 and Inha[60] about 1.56.
	  double f1 = A49I/Inha[48];
	   for (int i=num; i<KEY_BOARD; i++) {
		   Inha[i] *= f1;		
	   }
	   return Inha[num];
   }
  /**
   * This is a method in which Inharmonicity of the bass piano's area
   * (from 1 to WOUND_WIRE) is addressed by an exponential curve.
   * 
   * @param topInha inharmonicity at the top of the bass area
   */
   public void makeBassStraight(double topInha) {
	   double[] aline = new double[WOUND_WIRE];
	   for (int i=0; i<WOUND_WIRE; i++) {
		   // With defaults the lowest key ends about 3.65 times the top bass value.
		   aline[i] = 1/Math.exp(i*GRADE_BASS*0.8); //convex line 
	   }
	   addInha(aline, topInha);
   }
   /**
    * This is a method in which the bass area is addressed by a power curve.
    */
   public void makeBassLog(double topInha) {
	   double[] aroot = new double[WOUND_WIRE];
	   for (int i=0; i<WOUND_WIRE; i++) {
		   // With defaults the exponent is -0.39, and the lowest key ends about 3.67 times the top
		   // value.
		   aroot[i] = Math.pow(i+1,-GRADE_BASS*6.5);
	   }
       addInha(aroot, topInha);
   }   
   public void addInha(double[] aval, double maxi) {
	   // Scaling makes Inha[WOUND_WIRE-1] equal maxi, the value makeTrebleInha already stored
	   // there, so the bass and treble areas meet without a step.
	   double root = maxi/aval[WOUND_WIRE-1]; 
	   for (int i=0; i<WOUND_WIRE; i++){
		   Inha[i] = root * aval[i];
	   }
   }
  /**
   * This is a method in which the inharmonicity area of the first bass piano
   * (from 1 to WOUND_WIRE) is addressed by a cosh curve.
   */
   public void makeBassInha(double topInha)
	  {
	   double[] aval = new double[WOUND_WIRE];
	   for (int i=0; i<WOUND_WIRE; i++) {
		  // The argument is zero at the top bass key, so aval there is 1. With defaults, key 1
		  // gets cosh(-1.62), about 2.63 times the top value.
		  aval[i]= cosh(GRADE_BASS*(i-WOUND_WIRE+1));
	   }
	   addInha(aval, topInha);
   }
  /**
   * Hyperbolic cosine.
   * @param xx argument
   * @return cosh(xx)
   */ 
	public double cosh(double xx) {
		double yb = Math.pow(Math.E, xx);
		return (yb + 1.0/yb) * 0.5;
	}
   /**
    * This returns the class data as String
    * @return the parameters as text
    */
   public String toString(){
   	  StringBuffer sbuf = new StringBuffer();
	  sbuf.append("Grade bass:"+(float)this.GRADE_BASS);
	  sbuf.append(" Grade treble:"+(float)this.GRADE_TREBLE);
	  sbuf.append(" Pitch:"+(float)this.A49I);
	  sbuf.append(" Wound Wire:"+this.WOUND_WIRE);
   	  return sbuf.toString(); 
   }
}
