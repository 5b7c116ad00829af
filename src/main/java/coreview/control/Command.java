package coreview.control;

/**
 * 메뉴(sitemap 의 command-class)별 Command. 요청마다 새 인스턴스가 만들어진다.
 */
public abstract class Command implements ICommand
{
}
