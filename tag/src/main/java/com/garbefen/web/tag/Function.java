package com.garbefen.web.tag;

/**
 * 用户自定义常用函数，请用taglib-function定义
 */
public class Function {
	
}
