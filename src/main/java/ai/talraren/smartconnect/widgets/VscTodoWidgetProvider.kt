package ai.talraren.smartconnect.widgets

class VscTodoWidgetProvider : VscWidgetProvider("todo")
