/**
 * 高速フーリエ変換 (基数 2)
 * fft(re, im) は長さ N の re, im をその離散フーリエ変換で置き換える（正規化なし）
 */
public class FFT {
	private int		N;						// データ数 (2 のべき)
	private double	Cos[], Sin[];			// 回転因子

	/**
	 * 変換長の設定
	 * @param	n: データ数 (2 のべき)
	 */
	public FFT(int n){
		N=n;
		Cos=new double[N/2]; Sin=new double[N/2];
		for(int i=0; i<N/2; i++){
			Cos[i]= Math.cos(2.0*Math.PI*i/N);
			// The sine is negated so the table holds e^(-2πik/N), giving the forward transform.
			Sin[i]=-Math.sin(2.0*Math.PI*i/N);
		}
	}//FFT()

	/**
	 * FFT実際、その場で変換
	 * @param	re: 実数部
	 * @param	im: 虚数部
	 * @return	none
	 */
	public void fft(double re[], double im[]){
		// j counts in bit-reversed order by adding one at the top bit and carrying downwards; for
		// N=8, i=1,2,3 gives j=4,2,6.
		for(int i=1, j=0; i<N; i++){				// ビット反転の並べ替え
			int bit=N>>1;
			for(; (j&bit)!=0; bit>>=1) j^=bit;
			j|=bit;
			// Swapping only when i<j handles each pair once, because swapping again would undo it.
			if(i<j){
				double t=re[i]; re[i]=re[j]; re[j]=t;
				t=im[i]; im[i]=im[j]; im[j]=t;
			}
		}
		for(int size=2; size<=N; size*=2){			// バタフライ演算
			// k*step stays below N/2, the table length; for N=8 and size=4, step=2 and k<2 reads
			// entries 0 and 2.
			int half=size/2, step=N/size;
			for(int s=0; s<N; s+=size)
				for(int k=0; k<half; k++){
					int a=s+k, b=a+half;
					double c=Cos[k*step], sn=Sin[k*step];
					double tr=re[b]*c-im[b]*sn, ti=re[b]*sn+im[b]*c;
					re[b]=re[a]-tr; im[b]=im[a]-ti;
					re[a]+=tr; im[a]+=ti;
				}
		}
	}//fft()
}//public class FFT
