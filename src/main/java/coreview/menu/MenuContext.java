package coreview.menu;

/**
 * 메뉴(사이트맵) 정보를 사용하는 필터와 태그를 표시하는 인터페이스.
 */
public interface MenuContext
{
}
