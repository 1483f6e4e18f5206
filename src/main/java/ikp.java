import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.text.DecimalFormat;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.border.BevelBorder;
import javax.swing.border.SoftBevelBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * 非調和性を持つ鍵盤の2音を合成して再生し、
 * 波形、非調和性、セント、スペクトルを表示するパネル
 */
public class ikp extends JPanel implements ActionListener, ChangeListener,
										MouseListener, MouseMotionListener, Runnable{
	final int		PMAX=		20;	// 部分音の最大数
	final int		KB=			88;	// キーボード数
	final int		SP88=		22;	// 88鍵サンプル点数
	final int		SP49=		8;	// 49鍵サンプル点数
	final int		SA=			41;	// A 音の位置
	// 表示用静的データ
	final int		WAVE=		0;	// 表示モード
	final int		INHA=		1;	// 非調和性
	final int		CENT=		2;	// セント
	final int		FFT1=		3;	// FFT
	final int		FFT3=		4;	// 3D FFT
	final int		OCTAVE=		12;	// octave
	final double	TIME=		3.0;	// 音データ長[sec]
	final double	SAQ=Math.pow(2.75, 1.0/SA);// 2.75 の 41 乗根
	// 非調和性静的データ
	final double CutoffL= 20.0;		// フィルタ値[Hz]
	final double CutoffH= 170.0;	// フィルタ値[Hz]
	final double PI2=2.0*Math.PI;	// 2π

	final int	Sample[]= {14, 13, 12, 11, 10};	//サンプリング点数
	final int	Sampling[]= {11025, 22050, 44100, 8000};
							// サンプリング周波数
	final String Views[]= {"Wave", "Inha.", "Cent", "FFT1", "FFT3"};
	final String OCTAVE_NAME[]= 		// オクターブ名
				{"A2", "A1", "A", "a", "a1", "a2", "a3", "a4"};
	final String Divide[]= {"1/1", "1/2", "1/4", "1/8", "1/16", "1/32"};
											// 分割名
	final String KEY_NAME[]=			// キー名
				{"A..", "B..", "H..", "C..", "Cis", "D..",
				"Es.", "E..", "F..", "Fis", "G..", "Gis"};
	// 部品
	private JButton			jbStart;
	private JButton			btGraph[];
	private JButton			btPlus, btMinus, btWide, btNarrow;
	private JButton			btPcent, btMcent, btReverse, btTune;
	private JSlider			jsCent, jsHor, jsVer;
	private JComboBox		jcDivide, jcPartial, jcSample, jcSampling, jcInterval;
	private JTextField		jtText;
	// 処理データ
	private	boolean		START, STOP, WAVE_SW, MOUSE_SW, REV_SW, TUNE_SW;
	private	int			KEY, FKEY, PARTIAL=1, WOUND, GRPH=WAVE;
	private int			GAIN_CENT=40, WIDE_FFT=2;
	private int			N0, N2, SAMPLE, SAMPLING, INTV, AllData;
	private int			WAVE_WIDE, DIVIDE;
	private double		TD;
	private double		CENT_VAL=1.0, WAVE_VAL=32768.0, GAIN_FFT=0.00005;
	private double		CENT_TEMP;
	private byte		Temp[];					// 出力音データ
	private short		Data[];					// 入力音データ
	private double		Re[], Im[], Dat[], Han[];//計算データ
	private Thread th;							// スレッド
	private AudioFormat 		FORMAT;
	private SourceDataLine		line=null;					// 出力デバイス
	private PaintGraph			PG=new PaintGraph();		// 描画関連
	private DecimalFormat		DF;							// 実数整形
	private MakeInharmonicity 	MI;							// 非調和性
	private TuningNonZero		TN=new TuningNonZero();		// 音律
	private FFT					fftN;						// FFT
	private Interval			IN=new Interval();			// 音程

	/**
	 * main method
	 * @param	Array of parameters passed to the application via the command line.
	 */
	public static void main(String[] args) {
		ikp IP=new ikp();
		JFrame f=new JFrame();
		f.getContentPane().add(IP);
		f.setSize(500, 450);
		f.setVisible(true);
		f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
	}//main()

	/**
	 * 各種データと画面部品の初期化
	 * @param	none
	 * @return	none
	 */
	public ikp(){	// 構造体などのコンストラクタ
		init_inharmo();			// 非調和性
		buildLayout();			// コンポーネントレイアウト設定
		init_set();				// 初期設定
		set_td();				// 時間設定
		init_data();			// データ設定
		set_nn();				// FFT 設定
		set_format();			// sound 設定
		DF= new DecimalFormat("#0.0##");			// 整形
		BevelBorder bi=new BevelBorder(BevelBorder.RAISED);
		setBorder(new TitledBorder(bi,"Inharmonicity Keys Player"));
		enable_set();			// enable 制御
	}//ikp()

	/**
	 * 非調和性の設定
	 * @param	none
	 * @return	none
	 */
	public void init_inharmo(){
		MI=new MakeInharmonicity();
		// S is ln(2√2)/12 per key.
		double S=Math.log(2.0*Math.sqrt(2))/OCTAVE;// 指数係数
		MI.setInharmonicity(.06, S, .55, 0);
		WOUND=MI.getWoundWire();
		TN.setTune(4);
		TN.Tuning(MI.getInha());
	}//init_inharmo()

	/**
	 * 音データの初期化
	 * @param	none
	 * @return	none
	 */
	public void init_data(){
		Data= new short[AllData];
		Temp= new byte[AllData*2];
	}//init_data()

	/**
	 * サウンド関係の設定
	 * @param	none
	 * @return	none
	 * @exception LineUnavailableException
	 */
	private void set_format() {
		// 16-bit signed mono little-endian, the layout short2byte writes.
		FORMAT = new AudioFormat(SAMPLING, 16, 1, true, false);
		DataLine.Info info =
			new DataLine.Info(SourceDataLine.class, FORMAT, SAMPLING);
		if(!AudioSystem.isLineSupported(info)) {
			System.out.println("Line type not supported: "+ info);
		}
		try {
			line=(SourceDataLine)AudioSystem.getLine(info);
			line.open();
		} catch(LineUnavailableException ex) {
			ex.printStackTrace();
			System.exit(0);
		}
	}//set_format()

	/**
	 * コンポーネントのレイアウトの設定
	 * @param	none
	 * @return	none
	 */
	public void buildLayout(){
		setLayout(new BorderLayout());
		SoftBevelBorder sb=new SoftBevelBorder(BevelBorder.RAISED);

		JPanel jpNorth=new JPanel(new GridLayout(2, 1, 0, 0));	// タップボックス
			JPanel jpLine1=new JPanel(); jpLine1.setLayout(new FlowLayout());
			jpNorth.add(jpLine1);
			JPanel jpLine2=new JPanel();jpLine2.setLayout(new FlowLayout());
			jpNorth.add(jpLine2);
		jtText=new JTextField("", 20);
		jtText.setEditable(true);
		jpLine1.add(jtText);
		Integer jcp[]= new Integer[PMAX];			// 部分音
		for(int i=0; i<PMAX; i++)
			jcp[i]= new Integer(i+1);
		jcPartial=new JComboBox(jcp);
		jcPartial.addActionListener(this);
		jpLine1.add(jcPartial);
		Integer jcs[]= new Integer[Sample.length];	// サンプル
		for(int i= 0; i<Sample.length; i++)
			jcs[i]= new Integer(Sample[i]);
		jcSample=new JComboBox(jcs);
		jcSample.addActionListener(this);
		jpLine1.add(jcSample);
		Integer jcf[]= new Integer[Sampling.length];// サンプリング
		for(int i= 0; i<Sampling.length; i++)
			jcf[i]= new Integer(Sampling[i]);
		jcSampling=new JComboBox(jcf);
		jcSampling.addActionListener(this);
		jpLine1.add(jcSampling);
		jcDivide=new JComboBox(Divide);				// 分割
		jcDivide.addActionListener(this);
		jpLine1.add(jcDivide);
		jbStart=new JButton("Start");
		jbStart.addActionListener(this);
		jpLine2.add(jbStart);
		jsCent=new JSlider(0, 100, 50);
		jsCent.setPaintTicks(true);
		jsCent.setMajorTickSpacing(10);
		jsCent.setMinorTickSpacing(5);
		jsCent.addChangeListener(this);
		jpLine2.add(jsCent);
		btReverse=new JButton("->");
		btReverse.addActionListener(this);
		jpLine2.add(btReverse);
		String is[]= new String[IN.getInum()];		// 音程
		for(int i= 0; i<IN.getInum(); i++)
			is[i]= IN.toString(i);
		jcInterval=new JComboBox(is);
		jpLine2.add(jcInterval); jcInterval.addActionListener(this);
		add(jpNorth, BorderLayout.NORTH);
		jpNorth.setBorder(sb);
		JPanel jpWest=new JPanel(); int bn=Views.length;
		jpWest.setLayout(new GridLayout(bn+2, 1, 0, 0));
		btGraph= new JButton[bn];
		for(int b=0; b<bn; b++){
			btGraph[b]=new JButton(Views[b]);
			btGraph[b].addActionListener(this);
			jpWest.add(btGraph[b]);
		}
		jpWest.add(new JLabel(""));
		btTune=new JButton("Tune");					// 調律ボタン
		btTune.addActionListener(this);
		jpWest.add(btTune);
		add(jpWest, BorderLayout.WEST);
		jpWest.setBorder(sb);
		JPanel jpEast=new JPanel();
		jpEast.setLayout(new GridLayout(8, 1, 0, 0));
		btPcent=new JButton("X");
		btPcent.addActionListener(this);
		jpEast.add(btPcent);
		btMcent=new JButton("/");
		btMcent.addActionListener(this);
		jpEast.add(btMcent);
		jpEast.add(new JLabel(""));
		btPlus=new JButton("+");
		btPlus.addActionListener(this);
		jpEast.add(btPlus);
		btMinus=new JButton("-");
		btMinus.addActionListener(this);
		jpEast.add(btMinus);
		jpEast.add(new JLabel(""));
		btWide=new JButton(">");
		btWide.addActionListener(this);
		jpEast.add(btWide);
		btNarrow=new JButton("<");
		btNarrow.addActionListener(this);
		jpEast.add(btNarrow);
		add(jpEast, BorderLayout.EAST);
		jpEast.setBorder(sb);
		JPanel jpSouth=new JPanel();
		jpSouth.setLayout(new GridLayout(1, 2, 0, 0));
		jsHor=new JSlider(0, 100, 50);				// 横方向調整スライダー
		jsHor.setPaintTicks(true);
		jsHor.setMajorTickSpacing(10);
		jsHor.setMinorTickSpacing(5);
		jsHor.addChangeListener(this);
		jpSouth.add(jsHor);
		jsVer=new JSlider(0, 100, 50);				// 縦方向調整スライダー
		jsVer.setPaintTicks(true);
		jsVer.setMajorTickSpacing(10);
		jsVer.setMinorTickSpacing(5);
		jsVer.addChangeListener(this);
		jpSouth.add(jsVer);
		add(jpSouth, BorderLayout.SOUTH);
		jpSouth.setBorder(sb);
		PG.addMouseListener(this);
		PG.addMouseMotionListener(this);
		add(PG, BorderLayout.CENTER);
	}//buildLayout()

	/**
	 * 初期値設定
	 * @param	none
	 * @return	none
	 */
	public void init_set(){
		// The combo boxes already have listeners here, so these selections also run their select_
		// handlers.
		jcSample.setSelectedIndex(3); N0=11;
		SAMPLE=(int)Math.pow(2, N0);
		jcSampling.setSelectedIndex(1); SAMPLING=22050;	set_td();// 時間設定
		jcInterval.setSelectedIndex(IN.getIinte(OCTAVE));
		INTV=OCTAVE; KEY=36; FKEY=KEY-INTV;
		jcPartial.setSelectedIndex(9); PARTIAL=10;
		jcDivide.setSelectedIndex(2); DIVIDE=3;
	}//init_set()

	/**
	 * ボタン表示の整合性調整
	 * @param	none
	 * @return	none
	 */
	public void enable_set(){
		// Gain has no effect in INHA, and width has no effect in INHA or CENT, so those buttons
		// are disabled there. The 3D sliders and the divider only apply to FFT3.
		boolean	CENT_ON=GRPH!=CENT;
		boolean	WAVE_FFT=GRPH!=INHA;
		btPlus.setEnabled(WAVE_FFT);
		btMinus.setEnabled(WAVE_FFT);
		btWide.setEnabled(WAVE_FFT & CENT_ON);
		btNarrow.setEnabled(WAVE_FFT & CENT_ON);
		boolean	FFT3_ON=GRPH==FFT3;
		jsHor.setEnabled(FFT3_ON);
		jsVer.setEnabled(FFT3_ON);
		jcDivide.setEnabled(FFT3_ON);
	}//enable_set()

	////////	マウス関連
	public void mousePressed(MouseEvent me){					// クリック時
		// Turning tracking off forces the sound to be rebuilt for the last key chosen.
		MOUSE_SW= !MOUSE_SW;
		if(!MOUSE_SW) WAVE_SW=false;
		PG.repaint();
	}
	public void mouseReleased(MouseEvent me){}					// リリース時
	public void mouseEntered(MouseEvent me){}					// 画面に入った時
	public void mouseExited(MouseEvent me){						// 画面を出る時
		WAVE_SW=false; PG.repaint();
	}
	public void mouseClicked(MouseEvent me){}					// クリック時
	public void mouseDragged(MouseEvent me){}					// ドラッグ
	public void mouseMoved(MouseEvent me){						// マウス移動
		if(MOUSE_SW)
			if(GRPH==INHA || GRPH==CENT){
				key_set(me.getX());
				mouse_check(); WAVE_SW=true;
				PG.repaint();
			}
	}
	public void key_set(int x){
		KEY=(int)(x/PG.DW);
	}//key_set()

	/**
	 * マウス位置の調整
	 * @param	none
	 * @return	none
	 */
	public void mouse_check(){
		// When reversed, the reference key FKEY lies INTV above KEY. Otherwise it lies below. Both
		// are clamped into 0..KB-1. For example, with INTV 12 and not reversed, KEY is at least 12
		// so FKEY is at least 0.
		if(REV_SW){
			if(KEY<0) KEY=0;
			else if(KEY>=KB-INTV) KEY=KB-INTV-1;
			FKEY=KEY+INTV;
		}
		else{
			if(KEY<INTV) KEY=INTV;
			else if(KEY>=KB) KEY=KB-1;
			FKEY=KEY-INTV;
		}
		set_temp_cent();
	}//mouse_check()

	/**
	 * 初期時のセント設定
	 * @param	none
	 * @return	none
	 */
	public void set_temp_cent(){
		// CENT_TEMP must be stored before the slider is reset. setValue(50) may fire stateChanged,
		// which then writes back the same cent value with a zero offset.
		CENT_TEMP=TN.getCent(KEY);
		jsCent.setValue(50);
	}//set_temp_cent()

	/**
	 * セントバーの調整
	 * @param	evt
	 * @return	none
	 */
	public void stateChanged(ChangeEvent evt){
		if(evt.getSource()==jsCent){
			// The slider moves ±50 steps around its centre. With CENT_VAL 1 that is ±50 cents,
			// after "X" (halving) ±100 cents, and after "/" ±25 cents.
			double S=(jsCent.getValue()-50)/CENT_VAL;
			TN.setCent(KEY, S+CENT_TEMP);
			WAVE_SW=false;
		}
		PG.repaint();
	}//stateChanged()

	/**
	 * 各ボタンなどのイベントタスク選択
	 * @param	al
	 * @return	none
	 */
	public void actionPerformed(ActionEvent al){
		for(int b=0; b<Views.length; b++){					// 表示設定
			if(al.getSource()==btGraph[b]){
				GRPH=b;
				break;
			}
		}
		if(al.getSource()==jbStart)		sound_start();		// スタート
		if(al.getSource()==jcPartial)	select_partial();	// 分解能
		if(al.getSource()==jcSample)	select_sample();	// サンプル数
		if(al.getSource()==jcSampling)	select_sampling();	// 周波数
		if(al.getSource()==jcDivide)	select_divide();	// 分割数
		if(al.getSource()==jcInterval) 	select_interval();	// 音程
		if(al.getSource()==btPcent)		set_cent(true);		// セント調整
		if(al.getSource()==btMcent)		set_cent(false);
		if(al.getSource()==btPlus)		set_gain(true);		// 利得調整
		if(al.getSource()==btMinus) 	set_gain(false);
		if(al.getSource()==btWide) 		set_wide(true);		// 広幅調整
		if(al.getSource()==btNarrow)	set_wide(false);
		if(al.getSource()==btReverse)	set_reverse();		// 反転
		if(al.getSource()==btTune)		set_tune();			// 調律
		enable_set();										// ボタン連結
		PG.repaint();
	}//actionPerformed()

	/**
	 * 調律
	 * @param	none
	 * @return	none
	 */
	public void set_tune(){
		TUNE_SW= !TUNE_SW;
		btTune.setText(TUNE_SW ? "Clear" : "Tune");
		if(TUNE_SW) tuning();
		else		set_clear();
		set_temp_cent();
	}//set_tune()

	/**
	 * 調律の実際
	 * @param	none
	 * @return	none
	 */
	public void tuning(){
		TN.setBeat(0.8); TN.resetIsCalc();
		TN.setTune(0); TN.Tuning(MI.getInha());
		WAVE_SW=false;
	}//tuning()

	/**
	 * 調律のクリア
	 * @param	none
	 * @return	none
	 */
	public void set_clear(){
		if(TN.isCalc()){
			TN.resetCent(); WAVE_SW=false;
		}
	}//set_clear()

	/**
	 * 反転の実際
	 * @param	none
	 * @return	none
	 */
	public void set_reverse(){
		REV_SW= !REV_SW;
		btReverse.setText(REV_SW ? "<-" : "->");
		// The same two keys stay selected with their roles swapped.
		int X=KEY; KEY=FKEY; FKEY=X;
		set_temp_cent();
	}//set_reverse()

	/**
	 * セントレンジの実際
	 * @param	SW
	 * @return	none
	 */
	public void set_cent(boolean SW){
		CENT_VAL= (SW ? CENT_VAL/2 : CENT_VAL*2);
		set_temp_cent();
	}//set_cent()

	/**
	 * 利得の実際
	 * @param	SW
	 * @return	none
	 */
	public void set_gain(boolean SW){
		double X=Math.sqrt(2.0);
		switch(GRPH){
			// DH is H2/WAVE_VAL, so dividing WAVE_VAL enlarges the wave. Steps of √2 are 3 dB
			// each.
			case WAVE:	WAVE_VAL=(SW? WAVE_VAL/X : WAVE_VAL*X);	break;
			case CENT:	GAIN_CENT=(SW? GAIN_CENT*2 : GAIN_CENT/2);
						// The floor of 5 keeps GAIN_CENT/5 at 1 or more for the cent ruler.
						if(GAIN_CENT<5) GAIN_CENT=5;			break;
			case FFT1: case FFT3:
						GAIN_FFT=(SW? GAIN_FFT*X : GAIN_FFT/X);	break;
		}
	}//set_gain()

	/**
	 * 広幅の実際
	 * @param	SW
	 * @return	none
	 */
	public void set_wide(boolean SW){
		int	Sm=2, Sb=512;
		switch(GRPH){
			// ">" halves the visible span, which is a zoom in. The span is clamped to 2..AllData
			// so disp_wave never reads past Data.
			case WAVE:	WAVE_WIDE=(SW? WAVE_WIDE/2 : WAVE_WIDE*2);
						if(WAVE_WIDE>AllData) WAVE_WIDE=AllData;
						else if(WAVE_WIDE<Sm) WAVE_WIDE=Sm;
						break;
			case FFT1: case FFT3:
						WIDE_FFT=(SW? WIDE_FFT*2 : WIDE_FFT/2);
						if(WIDE_FFT<Sm) WIDE_FFT=Sm;
						else if(WIDE_FFT>Sb) WIDE_FFT=Sb;	break;
		}
	}//set_wide()

	/**
	 * 分割の実際
	 * @param	none
	 * @return	none
	 */
	public void select_divide(){
		// Index 0..5 gives 1..32. SHIFT is then SAMPLE/DIVIDE, so 1/4 with SAMPLE 2048 shifts by
		// 512.
		DIVIDE=(int)Math.pow(2.0,
						jcDivide.getSelectedIndex()	// 1, 2, 4, 8, 16...
						);
	}//select_divide()

	/**
	 * 音程の実際
	 * @param	none
	 * @return	none
	 */
	public void select_interval(){
		INTV=IN.getIvalue(jcInterval.getSelectedIndex());
		mouse_check(); WAVE_SW=false;
	}//select_interval()

	/**
	 * サウンドの実際
	 * @param	none
	 * @return	none
	 */
	public void select_sampling(){
		SAMPLING=((Integer)jcSampling.getSelectedItem()).intValue();
		set_td();	// 時間値設定
		set_format();
		// While playing, sound_start toggles playback off. The user then restarts it with the new
		// format.
		if(th!=null) sound_start();
		WAVE_SW=false;
	}//select_sampling()

	/**
	 * 時間値設定
	 * @param	none
	 * @return	none
	 */
	public void set_td(){
		// Three seconds of samples: 22050 gives 66150, 11025 gives 33075 and 8000 gives 24000. The
		// visible span resets to all of them.
		WAVE_WIDE=AllData=(int)(SAMPLING*TIME);
		TD=1.0/SAMPLING;
	}//set_td()

	/**
	 * サンプル数
	 * @param	none
	 * @return	none
	 */
	public void select_sample(){
		N0=((Integer)jcSample.getSelectedItem()).intValue();
		set_nn();
	}//select_sample()

	/**
	 * FFT用データの設定、直交座標
	 * @param	none
	 * @return	none
	 */
	public void set_nn(){
		// N0 comes from Sample (10..14), so SAMPLE ranges from 1024 to 16384. The work arrays and
		// the window are rebuilt to match.
		SAMPLE=(int)Math.pow(2, N0);
		N2=SAMPLE/2;
		fftN=new FFT(SAMPLE);			// データサイズの設定
		Re= new double[SAMPLE];			// 実数部
		Im= new double[SAMPLE];			// 虚数部
		Dat=new double[N2];				// 計算データ
		PG.initHanning();				// 窓関数作成
		WAVE_SW=false;
	}//set_nn()

	/**
	 * 部分音の調整
	 * @param	none
	 * @return	none
	 */
	public void select_partial(){
		PARTIAL=jcPartial.getSelectedIndex()+1;
		WAVE_SW=false;
	}//select_partial()

	/**
	 * スタートの実際
	 * @param	none
	 * @return	none
	 */
	public void sound_start(){
		START= !START;
		if(START){ jbStart.setText("Stop"); startWave();}
		else { jbStart.setText("Start"); stopWave();}
	}//sound_start()

	/// **********	Java Sound *********
	/**
	 * ラインの実際
	 * @param	none
	 * @return	none
	 */
	public void startWave() {
		// A second thread is never started while one exists. The line is reopened on every start
		// because run closes it on exit.
		if (th == null) {
			th = new Thread(this);
			set_format();
			setStop(false);
			th.start();
		}
	}//startWave()

	/**
	 * ストップの実際
	 * @param	none
	 * @return	none
	 */
	public void stopWave() {
		setStop(true);
		// Clearing th also ends the run loop at its next th==me check.
		if(th!=null) th=null;
	}//stopWave()

	/**
	 * ストップの実際：同期処理
	 * @param	data
	 * @return	none
	 */
	synchronized public void setStop(boolean data) {
		STOP=data;
	}//setStop()

	/**
	 * ストップの制御：同期処理
	 * @param	none
	 * @return	none
	 */
	synchronized public boolean isStop() {
		return STOP;
	}//isStop()

	/// ####	出力用音データの作成と描画	#####

	/**
	 * ラインの処理
	 * @param	none
	 * @return	none
	 */
	public void run(){
		// The thread keeps its own line reference, so a line later replaced by set_format is not
		// the one it closes. It runs only while it is still the current th.
		SourceDataLine ln=line; Thread me=Thread.currentThread();	// このスレッドのライン
		ln.start();
		while (!isStop() && th==me) {	// 止めた後の新しいスレッドに任せる
			try {
				// The whole three-second buffer is written again and again, so the two tones loop.
				ln.write(Temp, 0, Temp.length);
			} catch (Exception e) {
				setStop(true);
				System.out.println( "catch:"+e);
				break;
			}
			if (Thread.interrupted()) {
				setStop(true);
				System.out.println( "interrupted:");
				break;
			}
		}
		// stop and close the output stream
		ln.close();
	}//run()

	/**
	 * 部分音 ik の周波数<br>
	 * 基音周波数の ik 倍を、非調和性とセント値でずらしたもの
	 * @param	key: キーボード数値
	 * @param	ik: 部分音番号
	 * @return	周波数
	 */
	public double calcIFreq(int key, int ik){
		return ctof(getFreq(key)*ik,	getIcent(key, ik));
	}//calcIFreq()

	public double getIcent(int key, int ik){	// セント数
		// The inharmonic shift grows with the square of the partial number, and the tuning offset
		// is added on top.
		return MI.getInha(key)*ik*ik+TN.getCent(key);
	}//getIcent

	public double ctof(double freq, double cent){
		// 1200 cents per octave, so +100 cents multiplies by about 1.0595.
		return freq*Math.pow(2.0, cent/1200.0);
	}//ctof()

	public double getFreq(int key){				// 周波数数値　F0
		// Key 48 is 440 Hz and key 36 is 220 Hz. Key 0 is 27.5 Hz, which is why key%12 == 0 names
		// "A..".
		return 440.0*Math.pow(2.0, (key-48)/(double)OCTAVE);
	}//getFreq()

	/**
	 * キーボードの位置と計算された周波数、セント値、非調和性の表示
	 * @param	None
	 * @return	None
	 */
	public void writeText(){
		StringBuffer jt=new StringBuffer(40);	// 40: 文字数
		jt.append(getKeyname(KEY)+": ");
		jt.append(dform(calcIFreq(KEY, 1))+"[Hz]: ");
		switch(GRPH){
			case WAVE: case CENT: case FFT1: case FFT3:
				jt.append(dform(TN.getCent(KEY))+"[cent]");break;
			case INHA:
				jt.append(dform(MI.getInha(KEY)));	break;
		}
		jtText.setText(jt.toString());
	}//writeText()

	/**
	 * 実数整形
	 * @param	x
	 * @return	整形した文字列
	 */
	public String dform(double x){
		return DF.format((float)x);
	}//dform()

	/**
	 * キーボード数値からの音名変換
	 * @param	key: 	キーボード数値
	 * @return	番号と音名
	 */
	public String getKeyname(int key){
		// Keys are shown 1-based.
		return (key+1)+"("+getKey(key)+")";
	}//getKeyname()

	/**
	 * キーボード数値からの音の変換
	 * @param	key: 	キーボード数値
	 * @return	音名
	 */
	public String getKey(int key){
		return key<0? "" : KEY_NAME[key%OCTAVE];
	}//getKey()

	/**
	 * サイン波の組み合わせによる出力信号の作成
	 * @param	None
	 * @return	None
	 */
	public void makeWave(){
		// Data is reallocated zeroed because calcWave only adds into it. AllData may also have
		// changed with the sampling rate.
		init_data();
		calcWave(FKEY);					// 基準音データの加算
		calcWave(KEY);					// 選択音データの加算
		short2byte();					// 音データの変換
		WAVE_SW=true;					// 作成済み
	}//makeWave()

	/**
	 * サイン波の組み合わせによる出力信号の作成
	 * @param	Key
	 * @return	None
	 */
	public void calcWave(int key){
		double W=4096.0,				// 振幅スケール
			  Freq[]=new double[PMAX+1];// 周波数格納配列
		for(int i=1; i<=PARTIAL; i++){
			Freq[i]=calcIFreq(key, i);	// 周波数算出
			double A=calc_sindo(Freq[i], i)*W;
			double T=0.0;
			for(int n=0; n<AllData; n++){
				// The compound += narrows back to short, so a sum of partials outside the short
				// range wraps instead of clipping. The exp(-T) envelope decays to about 0.05 of
				// its start after the 3 seconds.
				Data[n]+=(short)(Math.sin(Freq[i]*T*PI2)*A*Math.exp(-T*1.0));
				T+=TD;
			}//n loop
		}//i loop
	}//calcWave()

	/**
	 * Short変数をByte変数へ変換
	 * @param	None
	 * @return	None
	 */
	public void short2byte(){
		int W=256;				// 2進数変換
		for(int n=0; n< AllData; n++){
			// Little-endian 16-bit, matching the AudioFormat built in set_format. For negative
			// samples the remainder is negative but has the same low 8 bits: -257 % 256 = -1,
			// which is byte 0xFF, the low byte of 0xFEFF. The arithmetic shift gives the high
			// byte.
			Temp[n*2]=(byte)(Data[n]%W);
			Temp[n*2+1]=(byte)(Data[n]>>8);
		}
	}//short2byte()

	/**
	 * 音声信号振幅の算出
	 * @param	Frequency
	 * @param	Partial
	 * @return	振幅
	 */
	public double calc_sindo(double freq, int ik){
		return get_sboard(freq)*spoint(ik, get_spoint());
	}//calc_sindo()

	/**
	 * 音声信号振幅の1次元窓関数
	 * @param	None
	 * @return	1 次元窓関数
	 */
	public double get_spoint(){
		// The width is 8 up to key 48 and grows by SAQ per key above it, so 41 keys higher it
		// would be 8*2.75 = 22. The selected KEY sets it for both tones.
		return KEY<=48 ? 8.0 : 8.0*Math.pow(SAQ, KEY-48);
	}//get_spoint()

	/**
	 * 音声信号振幅の2次元窓関数
	 * @param	i:分解能、J2：窓幅
	 * @return	2 次元窓関数
	 */
	public double spoint(int i, double J2){
		double PX=i*Math.PI;
		// |8 sin(iπ/J2)/(iπ)| is zero whenever partial i is a multiple of J2. With J2 = 8, partial
		// 1 gives 8*sin(π/8)/π ≈ 0.97.
		return Math.abs(8.0*Math.sin(PX/J2)/PX);
	}//spoint()

	/**
	 * 基準周波数
	 * @param	freq: 	周波数
	 * @return	無次元基準周波数
	 */
	public double get_sboard(double freq){
		// Weight is 0 at or below 20 Hz, rises linearly, and reaches 1 at 190 Hz. For example 105
		// Hz gives 0.5.
		double X=(freq-CutoffL)/CutoffH;
		if(X<0) X=0; else if (X>1) X=1;
		return X;
	}//get_sboard()

	/// ==== class PaintGraph ====
	//JPanel クラスを継承してパネルを実現
	public class PaintGraph extends JPanel
	{
		static final int	FONT=12;
		private	Font	FNT	= new Font("serif", Font.PLAIN, FONT);
		private	FontMetrics	FM;
		private int	 W, H, H2, DOT, DSF, H_BASE, HW;	// 描画用変数
		private int	 FRAME, SHIFT, AllColor;			// 3D処理用変数
		private double	DX, DH, DW, DF, DI;				// 描画単位
		private int	 WMAX, IMAX;						// 描画表示限度
		private Color Col[];							// カラーセット

		public PaintGraph(){
			FM= this.getFontMetrics(FNT);
			black_back(); init_color();
		}

		public void black_back(){					// スクリーン色設定
			setBackground(Color.black);
		}

		//JPanel クラスのメソッドのオーバライド
		public void paintComponent(Graphics g){		// 実際の描画
			Dimension sz=this.getSize();
			W=sz.width; H=sz.height; H2=H/2;		//ドットカラムの幅、カラムの高さ
			DX=W/(double)WAVE_WIDE;					// 横倍率
			DH=H2/WAVE_VAL;							// 縦倍率
			DW=(double)W/KB; DOT=(int)DW; DSF=DOT/2;// X幅、サイズ、中心サイズ
			H_BASE=H-FONT*3;						// 基線
			HW=H_BASE/2;							// 領域の 1/2 Wave線
			// WIDE_FFT is kept at 2 or more, so WMAX is at most N2 and Dat[i] stays in range.
			WMAX=SAMPLE/WIDE_FFT;					// 最大分解能
			DF=(double)W/WMAX;						// 分解能単位
			// Bin i lies at i*SAMPLING/SAMPLE Hz, so WMAX bins span SAMPLING/WIDE_FFT Hz. At 22050
			// Hz and WIDE_FFT 2 that is 11025 Hz, and the frequency ruler then matches the plotted
			// bins.
			IMAX=SAMPLING/WIDE_FFT;					// 最大周波数
			DI=(double)W/IMAX;						// 周波数単位

			super.paintComponent(g);				//ペイントの更新
			// Handlers that change pitch, tuning, partials, rate or FFT size clear WAVE_SW, so the
			// sound and the displayed data are rebuilt on the next paint.
			if(!WAVE_SW) makeWave();				// 再描画

			switch(GRPH){
				case WAVE:	disp_wave(g); break;		// 波形
				case INHA:	disp_inha(g); break;		// 非調和性
				case CENT:	disp_cent(g); break;		// セント
				case FFT1:	disp_fft(g);  break;		// Fフーリエ変換
				case FFT3:	disp_fft3d(g);break;		// F3 次元フーリエ変換
				default:	disp_wave(g); break;
			}//CASE
			writeText();							// テキスト表示
		}//paintComponent()

		/// =============== 各グラフの描画 ==========================
		public void init_color(){						// カラー設定
			// 1275 hues start at 0.56 and wrap past 1.0.
			AllColor=1275;
			Col= new Color[AllColor];
			double DA=1.0/AllColor, sx=0.56f;
			for(int C=0; C<AllColor; C++){
				float DC=(float)(DA*C+sx);
				if(DC>1.0) DC-=(float)1.0;
				Col[C]=Color.getHSBColor(DC, 1.0f, 1.0f);
			}
		}//init_color()

		public void disp_wave(Graphics g){			// 時系列波形へんかん
			// Starting at the opposite extremes lets the first sample set both.
			int H_max=0x80000000, H_min=0x7fffffff;
			disp_Wcenter(g); disp_base_line(g);
			disp_time(g);
			g.setColor(Color.green);
			for (int i= 0; i < WAVE_WIDE; i++) {
				short	S=Data[i];
				int x=(int)(DX*i);
				int y=(int)(HW-S*DH);
				g.drawLine(x, y, x, y);
				H_max=Math.max(H_max, S);
				H_min=Math.min(H_min, S);
			}//loop i
			disp_wave_value(g, H_min, H_max);
		}//disp_wave()

		public void	disp_time(Graphics g){	//	ルーラーの表示
			// gs is the visible time in seconds. For example 66150 samples at 22050 Hz is 3.0 s,
			// which gives 1-second ticks 0 to 3.
			double gs= (double)WAVE_WIDE/SAMPLING;
			double TD= get_tim(gs);
			String X="[sec] ";
			g.setColor(Color.yellow);
			g.drawString(X, W-FM.stringWidth(X), H_BASE+FONT);
			double DX=TD/(gs/W);
			int MX=(int)(gs/TD);
			if(MX>0){
				int Y=H-FONT, DH=5;
				for(int i=0; i<=MX; i++){
					int bs=(int)(DX*i);
					g.setColor(Color.gray);
					g.drawLine(bs, H_BASE, bs, H_BASE+DH);
					g.setColor(Color.yellow);
					g.drawString(dform(TD*i), bs, Y);
				}//loop i
			}
		}//disp_time()

		public double get_tim(double Dt){	// 時間単位
			double T=0.0;
			if		(Dt<0.1) T=0.01;
			else if	(Dt<0.3) T=0.05;
			else if	(Dt<1.0) T=0.1;
			else if	(Dt<3.0) T=0.5;
			else if	(Dt<10)	 T=1.0;
			else if	(Dt<30)	 T=5.0;
			else if	(Dt<60)	 T=10;
			else T=60;
			return T;
		}//get_tim()

		public void disp_wave_value(Graphics g,
										int Minn, int Maxn){
			// Percent of full short scale, so a peak of 16384 shows 50.
			int max=100*Maxn/32767, min=100*Minn/32767,	// 最大振幅の割合
				Yp=(int)(HW-Maxn*DH),	Yn=(int)(HW-Minn*DH+FONT);
			g.setColor(Color.lightGray);
			g.drawString(dform(max),  1, Yp);
			g.drawString(dform(min),  1, Yn);
			g.drawString("[%]", 1, FONT);
		}//disp_wave_value()

		public void disp_Wcenter(Graphics g){
			g.setColor(Color.gray);
			g.drawLine(0, HW, W, HW);
		}//disp_Wcenter()

		public void disp_inha(Graphics g) {			// 非調和性スケール図表示
			// One decade per H/6 pixels, with a value of 1 on the centre line. disp_log draws 0.01
			// to 100.
			double K1= H/6;							// 縮尺
			disp_log(g, K1);
			disp_aline(g);
			for (int i= 0; i < KB; i++) {			// 点描開始
				mouse_color(g, i);
				g.fillOval((int)(i*DW),
						(int)(H2-log_base(MI.getInha(i))*K1-DSF), DOT, DOT);
			}//音ごとの高さ
		}//disp_inha

		/**
		 * マウス位置のカラー設定
		 * @param int i
		 * @return none
		 */
		public void mouse_color(Graphics g, int i){
			Color Cd=Color.white;
			if		(i==KEY) Cd=Color.green;
			else if	(i==FKEY)Cd=Color.magenta;
			else if	(i<WOUND)Cd=Color.pink;		// 巻き線表示
			g.setColor(Cd);
		}//mouse_color()

		public void disp_log(Graphics g, double K1){
			double LT=0.001;
			for(int L=1; L<6; L++){
				double fx=LT*Math.pow(10.0, L);	// 対数目盛
				int hz=(int)(H2-K1*log_base(fx));
				g.setColor(Color.blue);
				g.drawLine(0, hz, W-1, hz);
				g.setColor(Color.orange);
				g.drawString((float)fx+"", 1+1, hz);
			}
		}//disp_log()

		public void disp_aline(Graphics g){
			for (int i= 0; i < KB; i++){			// オクターブ線描画
				if(i%OCTAVE==0){
					int Dx=(int)(DW*i+DSF);
					g.setColor(Color.blue);
					g.drawLine(Dx, 0, Dx, H);
					g.setColor(Color.red);
					// i/12 runs from 0 to 7 for keys below 88, within the eight OCTAVE_NAME
					// entries.
					g.drawString(OCTAVE_NAME[i/OCTAVE], Dx, FONT*2);
				}
			}
		}//disp_aline()

		public double log_base(double X){// 常用対数
			return Math.log(X)/Math.log(10.0);
		}//log_base()

		public void disp_cent(Graphics g) {			// セントスケール図表示
			// GAIN_CENT cents map to half the panel height.
			double K1= (double)H2/GAIN_CENT, C=0.0;// 縮尺
			disp_horizontal_line(g, K1);
			disp_aline(g);
			for (int i= 0; i < KB; i++) {			// 点描開始
				mouse_color(g, i);
				C=TN.getCent(i);					// セントの高さ
				g.fillOval((int)(i*DW), (int)(H2-C*K1-DSF), DOT, DOT);
			}//音ごとの高さ
		}//disp_cent()

		public void disp_horizontal_line(Graphics g, double K1){
			int bs=2, is=GAIN_CENT/5;
			disp_center_line(g);
			for(int L=1; L<6; L++){
				double Y=is*L, Dy=Y*K1;
				int u=(int)(H2+Dy), d=(int)(H2-Dy);
				g.setColor(Color.blue);
				g.drawLine(0, d, W, d);
				g.drawLine(0, u, W, u);
				g.setColor(Color.yellow);
				g.drawString(Y+"", bs+2, d+FONT);
				g.drawString("-"+Y, bs, u);
			}
		}//disp_horizontal_line();

		public void disp_center_line(Graphics g){
			g.setColor(Color.gray);
			g.drawLine(0, H2, W, H2);
		}//disp_center_line();

		public void disp_fft(Graphics g) {			// スペクトル波形変換
			disp_rule(g, 0); disp_h_rule(g);
			hanning();
			fft();
			int	X, Y, x=0, y=0;
			g.setColor(Color.green);
			for (int i=0; i<WMAX; i++) {
				X=(int)(DF*i);
				Y=(int)(Dat[i]*GAIN_FFT);
				// The first point joins itself, so no line is drawn from the previous frame or the
				// origin.
				if(i==0) {x=X; y=Y;}
				g.drawLine(x, H_BASE-y, X, H_BASE-Y);
				x=X; y=Y;
			}//loop i
		}//disp_fft()

		public void disp_h_rule(Graphics g){
			int M= 10,	SM=FM.stringWidth(M+"");
			double K=(double)H_BASE/M, hx=K;
			for(int i=1; i<=M; i++){
				int Y=(int)(H_BASE-hx*i);
				g.setColor(Color.blue);
				g.drawLine(0, Y, W, Y);
				g.setColor(Color.red);
				g.drawString(i+"", W-SM, Y+FONT);
			}
		}//disp_h_rule()

		public void disp_rule(Graphics g, int Dsp){	// 周波数軸表示
			int FR, DR;
			for (int i=0; i<=IMAX; i+=10){			// Hz単位
				if(i%10000==0){
					FR=20; DR=(int)(Dsp+i*DI);
					if(IMAX>=10000) disp_k(g, i, Dsp);
				}
				else if(i%5000==0){
					FR=17; DR=(int)(Dsp+i*DI);
					if(IMAX>=5000) disp_k(g, i, Dsp);
				}
				else if(i%1000==0){
					FR=14; DR=(int)(Dsp+i*DI);
					if(IMAX<12000) disp_k(g, i, Dsp);
				}
				else if(i%500==0 &&	IMAX<=23000){
					FR=11; DR=(int)(Dsp+i*DI);
				}
				else if(i%100==0 && IMAX<=12000){
					FR=8;  DR=(int)(Dsp+i*DI);
				}
				else if(i%50==0	 && IMAX<=4000){
					FR=5;  DR=(int)(Dsp+i*DI);
				}
				else if(i%10==0	 && IMAX<=2000){
					FR=2;  DR=(int)(Dsp+i*DI);
				}
				else continue;
				g.setColor(Color.gray);
				g.drawLine(DR, H_BASE, DR, H_BASE+FR);
			}//loop i
			disp_base_line(g);
		}//disp_rule()

		public	void disp_base_line(Graphics g){	// 基線
			g.setColor(Color.gray);
			g.drawLine(0, H_BASE, W, H_BASE);
		}//disp_base_line()

		public void disp_k(Graphics g, int i, int Dsp) {	// 周波数ルーラー表示
			g.setColor(Color.pink);
			g.drawString(i/1000+"k", (int)(Dsp+i*DI), H-FONT);
		}//disp_k()

		/**
		 * 窓関数作成、サンプル数の変更ごとに作り直す
		 * @return none
		 */
		public void initHanning(){						// 窓関数作成
			Han= new double[SAMPLE];					// 窓関数データ
			double	IN=1.0/SAMPLE;
			for(int i=0; i<SAMPLE; i++)
				Han[i]=0.5-0.5*Math.cos(PI2*i*IN);
		}//initHanning()

		/**
		 * FFT前処理を行う。ここでは窓関数の例としてHanning
		 * @return none
		 */
		public void hanning() {							// 窓関数適用
			// Only the first SAMPLE samples are windowed. Even the largest SAMPLE (16384) is below
			// the smallest AllData (8000*3 = 24000).
			for(int i=0; i<SAMPLE; i++)
				Im[i] = Re[i] = Data[i]*Han[i];
		}//hanning()

		/**
		 * short型の場合の窓関数
		 * @param Wd
		 * @return none
		 */
		public void hanning(short Wd[]) {				// 窓関数適用
			for(int i=0; i<SAMPLE; i++)
				Im[i] = Re[i] = Wd[i]*Han[i];
		}//hanning()

		/**
		 * FFT実際
		 * @return none
		 */
		public void fft() { 							// FFT
			fftN.fft(Re, Im);
			// Only the first N2 bins are kept; the magnitudes of the upper half mirror them.
			for (int i= 0; i < N2; i++)					// 振幅スペクトル
				Dat[i] = Math.sqrt(Re[i]*Re[i] + Im[i]*Im[i]);
		}//fft()

		/// ******	3-D FFT disp *********************************
		public void disp_fft3d(Graphics g){
			short	Wd[]= new short[SAMPLE];
			int x=0, y=0;
			calc_frame();
			double 	VG=H_BASE*get_vertical()/FRAME,
					HG=W*get_horizontal()/FRAME,
					CG=(double)AllColor/FRAME;
			// VG*FRAME equals H_BASE times the vertical ratio. Frame 0 is drawn highest (furthest
			// back) and later frames step down towards the base line.
			int 	Y0=(int)(H_BASE-VG*FRAME);
			int 	Dsp=(int)(HG<0 ? 0 : HG*FRAME);
			disp_rule(g, Dsp); disp_0line(g, Dsp, Y0);
			for(int f=0; f<FRAME; f++){
				// For a negative horizontal ratio, frames start at the right and step leftward, so
				// the whole stack stays on screen.
				double	BS=HG*f; 	if(HG<0) BS=HG*(f-FRAME);
				double	BT=Y0+VG*f; // 時間でのシフト
				// Frame f takes SAMPLE samples starting at SHIFT*f, which calc_frame keeps within
				// Data.
				System.arraycopy(Data, SHIFT*f, Wd, 0, SAMPLE);
				hanning(Wd);
				fft();
				// CG*f stays below AllColor because f < FRAME, so the index is always within Col.
				g.setColor(Col[(int)(CG*f)]); 	// カラーセットAllColor
				for (int i= 0; i<WMAX; i++) {
					int X=(int)(BS+DF*i), Y=(int)(BT-Dat[i]*GAIN_FFT);
					if(i==0) {x=X; y=Y;}
					g.drawLine(X, Y, x, y);
					x=X; y=Y;
				}//loop i
			}//loop f
		}//disp_fft3d()

		public void disp_0line(Graphics g, int Dsp, int H0){
			g.setColor(Color.gray);
			g.drawLine(0, H0, Dsp, H_BASE);
		}//disp_0line()

		public double get_vertical(){	// 縦方向比率
			return jsVer.getValue()/100.0;
		}//get_vertical()

		public double get_horizontal(){	// 横方向比率
			return (jsHor.getValue()-50)/100.0;
		}//get_horizontal()

		public void calc_frame(){		// 波形つなぎ目の更新
			// 時間軸でフレームをずらして記録
			SHIFT=SAMPLE/DIVIDE;
			// FRAME is chosen so the last window still fits inside Data: start SHIFT*(FRAME-1)
			// plus SAMPLE never exceeds Data.length. For example 66150 samples, SAMPLE 2048 and
			// SHIFT 512 give (66150-2048)/512 = 125 frames, and the last ends at 124*512+2048 =
			// 65536.
			FRAME=(Data.length-SAMPLE)/SHIFT;
		}//calc_frame()

	}//public class PaintGraph extends JPanel

}//public class ikp extends JPanel	implements ActionListener,ChangeListener,
