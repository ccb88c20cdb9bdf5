/*
 * Draws an 80×24 PNG with four Chinese numeral characters, each in a random font, colour and tilt,
 * over the same kind of noise as the digit version. It stores the four characters in the session
 * under sSessionName. One glyph after the first reuses the previous glyph's colour, moves 7 pixels
 * left onto it and tilts by an angle that is never positive. init only chooses the session
 * attribute name.
 */
package com.garbefen.web.servlet;

import com.garbefen.core.request.WsHttpServletRequest;
import com.garbefen.core.response.WsHttpServletResponse;
import com.garbefen.utils.PngEncoder;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.Random;

import javax.servlet.ServletException;
import javax.servlet.http.HttpSession;

/**
 * @desc	中文数字验证码生成器
 */
public class WsValidateCodeCHS extends WsHttpServlet {
	private static final long serialVersionUID = 2661001135636445168L;
	/**
	 * Two rows of 11 characters. Each glyph picks a random row and then a random column, giving 22
	 * possible characters.
	 */
	private char[][] charList ={{'壹','贰','叁','肆','伍','陆','柒','捌','玖','拾','零'},{'一','二','三','四','五','六','七','八','九','十','O'}};
	private int[] style = {Font.BOLD,Font.BOLD|Font.ITALIC};
	/**
	 * All three entries are 16, so every glyph is drawn at size 16 whichever index is chosen.
	 */
	private int[] size = {16,16,16};
	/**
	 * The font family is picked by random index from these names, used as given.
	 */
	private String[] fm = {"宋体","楷体_GB2312","黑体"};
	
	private int[][] darkcolor ={{118,28,6},{88,82,7},{41,90,5},{5,90,84},{6,33,123},{62,7,122},{114,7,122},{121,9,79},{115,15,30},{35,123,139}};
	
	private int[][] lightcolor ={{251,214,196},{251,241,196},{232,248,199},{206,248,199},{198,249,235},{197,219,250},{214,197,250},{250,197,235},{232,230,215},{210,236,223}};
	
	private int iWidth = 80;
	private int iHeight = 24;
	
	private String sSessionName = "sname";

	@Override
	public void init() throws ServletException {
		if (this.getServletConfig().getInitParameter("sname") != null) {
			sSessionName = this.getServletConfig().getInitParameter("sname");
		}
	}
	
	@Override
	protected void processRequest(WsHttpServletRequest request,
			WsHttpServletResponse response, String method)
			throws ServletException, IOException {
		Random random = new SecureRandom();
		BufferedImage bufferedImage = new BufferedImage(iWidth,
				iHeight, BufferedImage.TYPE_INT_RGB);

		Graphics2D graphics = bufferedImage.createGraphics();
		
		graphics.setColor(new Color(lightcolor[random.nextInt(10)][0],lightcolor[random.nextInt(10)][1],lightcolor[random.nextInt(10)][2]));
		graphics.fillRect(0, 0, iWidth, iHeight);

		graphics
			.setColor(new Color(darkcolor[random
						.nextInt(10)][0],darkcolor[random
						.nextInt(10)][1],darkcolor[random.nextInt(10)][2]));
		graphics.drawRect(0, 0, iWidth - 1, iHeight - 1);

		for (int i = 0; i<iWidth; i++ ) {
			graphics
				.setColor(new Color(lightcolor[random
						.nextInt(10)][0],lightcolor[random
						.nextInt(10)][1],lightcolor[random.nextInt(10)][2]));
			int x = random.nextInt(iWidth - 4);
			int y = random.nextInt(iHeight - 4);
			int xl = random.nextInt(iWidth - 4);
			int yl = random.nextInt(iHeight - 4);
			graphics
					.drawLine(max(x, 4), max(y, 4), min(x + xl, iWidth - 4),
							min(y + yl, iHeight - 4));
		}
		
		// The three speck loops set 16 pixels each, 48 in all, at x 2–77 and y 2–21.
		for(int i = 0; i<iWidth/5;i++){
			int x = 2+random.nextInt(iWidth-4); 
			int y = 2+random.nextInt(iHeight-4);
			bufferedImage.setRGB(x,y,new Color(darkcolor[random.nextInt(10)][0],
					darkcolor[random.nextInt(10)][1],
					darkcolor[random.nextInt(10)][2]).getRGB());
		}
		for(int i = 0; i<iWidth/5;i++){
			int x = 2+random.nextInt(iWidth-4); 
			int y = 2+random.nextInt(iHeight-4);
			bufferedImage.setRGB(x,y,new Color(darkcolor[random.nextInt(10)][0],
					darkcolor[random.nextInt(10)][1],
					darkcolor[random.nextInt(10)][2]).getRGB());
		}
		for(int i = 0; i<16;i++){
			int x = 2+random.nextInt(iWidth-4); 
			int y = 2+random.nextInt(iHeight-4);
			bufferedImage.setRGB(x,y,new Color(darkcolor[random.nextInt(10)][0],
					darkcolor[random.nextInt(10)][1],
					darkcolor[random.nextInt(10)][2]).getRGB());
		}

		// 与前一个字符同色、不另取旋转角度的字符位置
		int k = random.nextInt(4);
		// nextInt(4) gives 0–3 and 0 becomes 1, so k is 1, 2 or 3. The joined glyph is therefore
		// never the first, and glyph 0 always replaces lastColor's initial red before it is used.
		if(k==0)k=1;

		String sValidateCode = "";
		double theta = 0.0;//画笔转换角度
		// The first glyph starts at x 4 plus 0–5, since iHeight/4 = 6.
		int iPos = 4+random.nextInt(iHeight/4);
		Color lastColor = new Color(255,0,0);
		for (int j = 0; j < 4; j++){
			if(j==k){
				graphics.setColor(lastColor);
			}else{
				Color c = new Color(darkcolor[random.nextInt(10)][0],darkcolor[random.nextInt(10)][1],darkcolor[random.nextInt(10)][2]);
				graphics.setColor(c);
				lastColor = c;
			}
			String sFontName = fm[random.nextInt(fm.length)];
			int iFontStyle = style[random.nextInt(style.length)];
			int iFontSize = size[random.nextInt(size.length)];
			graphics.setFont(new Font(sFontName,iFontStyle,iFontSize));
			char ch = charList[random.nextInt(2)][random.nextInt(11)];
			sValidateCode += ch;
			String tmp = String.valueOf(ch);
			
			if(j==k){
				// Steps back 7 pixels so this glyph overlaps the one before it. theta still holds
				// the previous glyph's angle, and it is made negative if it was positive.
				iPos-=7;
				if(theta>0){theta=-theta;}
				// Moves the origin to (iPos, (24+16)/2-2 = 18), rotates and draws there. It then
				// undoes the rotation and the translation in reverse order, so the next glyph
				// starts from the unrotated frame.
				graphics.translate(iPos,(iHeight+iFontSize)/2-2);
				graphics.rotate(theta);
				graphics.drawString(tmp, 0, 0);
				graphics.rotate(-theta);
				graphics.translate(-iPos,-(iHeight+iFontSize)/2+2);
				iPos+=iFontSize+2;
			}else{
				// A random tilt of (-45 to 44)·π/360 radians, roughly -22.5° to 22°.
				theta=(-45+random.nextInt(90))*Math.PI/360;
				graphics.translate(iPos,(iHeight+iFontSize)/2-2);
				graphics.rotate(theta);
				graphics.drawString(tmp, 0, 0);
				graphics.rotate(-theta);
				graphics.translate(-iPos,-(iHeight+iFontSize)/2+2);
				// Advances 18 pixels. For example, with a start of 6 and k=1: glyph 0 is at 6,
				// glyph 1 at 24-7=17, glyph 2 at 35 and glyph 3 at 53, ending at 71, inside the
				// 80-pixel width.
				iPos+=iFontSize+2;
			}
		}

		HttpSession session = request.getSession();
		// Each request replaces any earlier code stored in this session.
		session.setAttribute(sSessionName, sValidateCode);

		PngEncoder png = new PngEncoder(Toolkit.getDefaultToolkit()
				.createImage(bufferedImage.getSource()), true, 2, 3);
		graphics.dispose();
		try {
			// Write failures are swallowed, so the session already holds the code even if the
			// image is lost.
			response.getOutputStream().write(png.pngEncode());
		} catch (Exception e) {}
	}

	private int max(int i, int j) {
		if (i > j)
			return i;
		return j;
	}

	private int min(int i, int j) {
		if (i > j)
			return j;
		return i;
	}
}
