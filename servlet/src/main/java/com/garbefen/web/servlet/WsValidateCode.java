/*
 * Draws a 70×22 PNG showing four random digits over a noisy background, and stores the same digits
 * as a string in the session. processRequest paints in order: background, border, light lines,
 * dark specks, then the glyphs. It then saves the code under sSessionName and writes the encoded
 * PNG to the response. init only chooses the session attribute name.
 */
package com.garbefen.web.servlet;

import com.garbefen.core.request.WsHttpServletRequest;
import com.garbefen.core.response.WsHttpServletResponse;
import com.garbefen.utils.LogUtil;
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
 * @desc	数字验证码生成器
 */
public class WsValidateCode extends WsHttpServlet {
	private static final long serialVersionUID = 2661001135636445168L;
	/**
	 * Each code character is taken from this array by a random index from 0 to 9.
	 */
	private char[] charList = {'0','1','2','3','8','5','6','7','8','9'};		//字符列表
	/**
	 * A colour takes its red, green and blue from three independently chosen rows, so the result
	 * need not match any single row.
	 */
	private int[][] darkcolor ={{118,28,6},{88,82,7},{41,90,5},{5,90,84},{6,33,123},{62,7,122},{114,7,122},{121,9,79},{115,15,30},{35,123,139}};
	
	private int[][] lightcolor ={{251,214,196},{251,241,196},{232,248,199},{206,248,199},{198,249,235},{197,219,250},{214,197,250},{250,197,235},{232,230,215},{210,236,223}};
	
	private int iWidth = 70;
	private int iHeight = 22;
	
	/**
	 * Session attribute that holds the code; init replaces it with the "sname" init parameter when
	 * one is given.
	 */
	private String sSessionName = "sname";

	@Override
	public void init() throws ServletException {
		// The parameter, when given, replaces the default name.
		if (this.getServletConfig().getInitParameter("sname") != null) {
			sSessionName = this.getServletConfig().getInitParameter("sname");
		}
	}
	
	@Override
	protected void processRequest(WsHttpServletRequest request,
			WsHttpServletResponse response, String method)
			throws ServletException, IOException {
		// SecureRandom drives every choice, for the code characters and the noise alike.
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
		// The border is drawn at width-1 and height-1 so it lies inside the 70×22 bitmap.
		graphics.drawRect(0, 0, iWidth - 1, iHeight - 1);

		// Draws 70 light lines. Each start is clamped to at least 4 and each end to at most 66 by
		// 18; for example, x=10 and xl=60 give an end x of min(70, 66) = 66.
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
		
		// The three speck loops set 14, 14 and 16 pixels, 44 in all, at x 2–67 and y 2–19, so
		// setRGB stays inside the image.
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

		graphics.setFont(new Font("宋体", Font.BOLD, 18));
		
		String sValidateCode = "";
		// Glyphs start at x 9 and step 15, landing at 9, 24, 39 and 54 on baseline 17.
		int iPos = 9;
		for (int j = 0; j < 4; j++){
			Color c = new Color(darkcolor[random.nextInt(10)][0],darkcolor[random.nextInt(10)][1],darkcolor[random.nextInt(10)][2]);
			graphics.setColor(c);
			char ch = charList[random.nextInt(10)];
			sValidateCode += ch;
			graphics.drawString(String.valueOf(ch), iPos, 17);
			iPos+=15;
		}

		HttpSession session = request.getSession();
		LogUtil.info("===sessionId="+session.getId());
		// Each request replaces any earlier code stored in this session.
		session.setAttribute(sSessionName, sValidateCode);

		PngEncoder png = new PngEncoder(Toolkit.getDefaultToolkit()
				.createImage(bufferedImage.getSource()), true, 2, 3);
		graphics.dispose();
		try {
			// Write failures are swallowed, so the session already holds the new code even if the
			// image never arrives.
			response.getOutputStream().write(png.pngEncode());
		} catch (Exception e) {}
	}

	/**
	 * Local helpers used to clamp the noise-line endpoints.
	 */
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
